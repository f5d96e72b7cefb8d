// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.base.mapper;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

// carries a Timestamp as an xs:dateTime
public class TimestampAdapter extends XmlAdapter<Date, Timestamp> {

    @Override
    public Timestamp unmarshal(Date date) {
        return new Timestamp(date.getTime());
    }

    @Override
    public Date marshal(Timestamp timestamp) {
        return new Date(timestamp.getTime());
    }
}
