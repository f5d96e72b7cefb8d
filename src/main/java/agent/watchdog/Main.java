package agent.watchdog;

public class Main{

    public static Watchdog watchdog;

    public static void main(String[] args){
        System.setProperty("java.util.logging.manager", WatchdogLogManager.class.getName());
        if(args.length>0){
            //stop the running agent-watchdog
            if("stop".equals(args[0])){
               stop(args);
            }
            //start the agent-watchdog
            else{
                start(args);
            }
        }
        else{
           start(args);
        }
    }

    public static void stop(String []args){
        try{
            //stop the watchdog
            watchdog.stop();
            watchdog = null;
        }
        catch(Exception e){
            //exit with 1 when stopping failed
            System.exit(1);
        }
        //return 0, to exit wrapper, when watchdog is successfully stopped
        System.exit(0);
    }

    public static void start(String []args){
        try{
            //run the watchdog...
            watchdog = new Watchdog();
            watchdog.start();
            attachShutDownHook();
            synchronized(watchdog){
                watchdog.wait();
            }
            System.out.println("Finished");
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    //attach Shutdown-Hook to receive signals that a shutdown of the JVM is coming, for example sigterm
    static public void attachShutDownHook(){
        Runtime.getRuntime().addShutdownHook(new Thread(){
            @Override
            public void run(){
                //the watchdog may already have been stopped and cleared
                Watchdog current = watchdog;
                if(current != null){
                    current.stop();
                }
            }
        });
    }

}
