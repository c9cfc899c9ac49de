/*
 * Gives each Robolectric test the app's static state as if in a new process. Before the
 * application attaches, resetStatics does one of two things. On its first run it records every
 * static field of the app classes under target/classes. On later runs it writes the recorded
 * values back. Non-final statics get their recorded value back. Final statics holding a Collection
 * keep their object but get their recorded contents back.
 */
package elverix.nothilfe;

import android.content.Context;

import elverix.nothilfe.app.NothilfeApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test helper: the app as Robolectric starts it for each test, but first the app's static fields
 * (and the contents of its static collections) are set back to what they were when their classes
 * were loaded, as in a new process.
 */
public class TestApplication extends NothilfeApplication {

    /**
     * Null until the first reset. Each entry is {field, value} or {field, collection, copy of its
     * contents}.
     */
    private static List<Object[]> initialStatics;

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before the parent's attachBaseContext, so the restored values are in place before
        // the application's own start code runs.
        resetStatics();
        super.attachBaseContext(base);
    }

    @SuppressWarnings("unchecked")
    private static void resetStatics() {
        try {
            if (initialStatics == null) {
                initialStatics = new ArrayList<>();
                Path classes = new File("target/classes").toPath();
                try (Stream<Path> files = Files.walk(classes)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        String name = classes.relativize(p).toString();
                        // Only classes under the elverix and gsm package roots are recorded. For
                        // example, elverix/nothilfe/app/Locator.class becomes the class name
                        // elverix.nothilfe.app.Locator.
                        if (name.endsWith(".class") && (name.startsWith("elverix") || name.startsWith("gsm"))) {
                            snapshot(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'));
                        }
                    }
                }
                // The first run only records: the values just loaded are already the initial ones.
                return;
            }
            for (Object[] entry : initialStatics) {
                Field field = (Field) entry[0];
                // A three-element entry marks a final collection: the field can't be reassigned,
                // so its contents are replaced in place.
                if (entry.length == 3) {
                    Collection<Object> collection = (Collection<Object>) field.get(null);
                    collection.clear();
                    collection.addAll((Collection<?>) entry[2]);
                } else {
                    field.set(null, entry[1]);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void snapshot(String className) throws IllegalAccessException {
        Class<?> c;
        try {
            // Initializing the class runs its static initializers, so the snapshot holds their
            // results. A class that fails to load or initialize is skipped.
            c = Class.forName(className, true, TestApplication.class.getClassLoader());
        } catch (Throwable e) {
            return;
        }
        for (Field field : c.getDeclaredFields()) {
            int m = field.getModifiers();
            if (!Modifier.isStatic(m)) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(null);
            // Final fields that aren't collections are left out, since their value can't change.
            if (!Modifier.isFinal(m)) {
                initialStatics.add(new Object[]{field, value});
            } else if (value instanceof Collection) {
                initialStatics.add(new Object[]{field, value, new ArrayList<>((Collection<?>) value)});
            }
        }
    }
}
