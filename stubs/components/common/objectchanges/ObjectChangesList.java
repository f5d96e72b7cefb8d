// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.common.objectchanges;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

// the changes of the properties marked with ObjectPropertyChange, each under its object's name, with when it changed
public class ObjectChangesList {

    private static class Change {
        final String name;
        final String property;
        final Instant time;

        Change(String name, String property, Instant time) {
            this.name = name;
            this.property = property;
            this.time = time;
        }
    }

    private final List<Change> changes = new ArrayList<>();

    // records in list (a new one when null), under name, each marked field whose value differs between old and current
    public static ObjectChangesList buildChangesList(ObjectChangesList list, Object old, Object current, String name) throws IllegalAccessException {
        ObjectChangesList result = (list == null) ? new ObjectChangesList() : list;
        Instant now = Instant.now();
        for (Field field : current.getClass().getDeclaredFields()) {
            if (!field.isAnnotationPresent(ObjectPropertyChange.class))
                continue;
            field.setAccessible(true);
            if (!Objects.equals(field.get(old), field.get(current)))
                result.changes.add(new Change(name, field.getName(), now));
        }
        return result;
    }

    // adds to list (a new one when null) the newest change of each property of name
    public ObjectChangesList getMaxChanges(ObjectChangesList list, String name) {
        ObjectChangesList result = (list == null) ? new ObjectChangesList() : list;
        Map<String, Change> newest = new LinkedHashMap<>();
        for (Change change : changes) {
            if (change.name.equals(name))
                newest.merge(change.property, change, (kept, next) -> next.time.isAfter(kept.time) ? next : kept);
        }
        result.changes.addAll(newest.values());
        return result;
    }

    // a property that a changed more recently than b takes a's value in b
    public static void syncPropertyChanges(Object a, ObjectChangesList changesA, Object b, ObjectChangesList changesB) throws NoSuchFieldException, IllegalAccessException {
        for (Change changeA : changesA.changes) {
            Instant changedInB = null;
            for (Change changeB : changesB.changes) {
                if (changeB.property.equals(changeA.property) && (changedInB == null || changeB.time.isAfter(changedInB)))
                    changedInB = changeB.time;
            }
            if (changedInB != null && !changeA.time.isAfter(changedInB))
                continue;
            Field from = a.getClass().getDeclaredField(changeA.property);
            Field to = b.getClass().getDeclaredField(changeA.property);
            from.setAccessible(true);
            to.setAccessible(true);
            to.set(b, from.get(a));
        }
    }
}
