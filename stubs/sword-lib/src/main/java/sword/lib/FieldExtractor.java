// Stand-in for sword.lib.FieldExtractor (an outside library not on Maven Central): only the member the project calls.
package sword.lib;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FieldExtractor {

    /**
     * Reads the named field of every element, in order. The array only fixes the element type.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> extract(Collection<?> items, String fieldName, T[] type) {
        List<T> result = new ArrayList<>(items.size());
        for (Object item : items) {
            try {
                result.add((T) findField(item.getClass(), fieldName).get(item));
            } catch (IllegalAccessException | NoSuchFieldException e) {
                throw new IllegalArgumentException("cannot read field " + fieldName + " of " + item.getClass(), e);
            }
        }
        return result;
    }

    private static Field findField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(fieldName);
    }
}
