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
 * are set back to the values they had when their classes were loaded, as in a new process.
 */
public class TestApplication extends NothilfeApplication {

    private static List<Object[]> initialStatics;

    @Override
    protected void attachBaseContext(Context base) {
        resetStatics();
        super.attachBaseContext(base);
    }

    private static void resetStatics() {
        try {
            if (initialStatics == null) {
                initialStatics = new ArrayList<>();
                Path classes = new File("target/classes").toPath();
                try (Stream<Path> files = Files.walk(classes)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        String name = classes.relativize(p).toString();
                        if (name.endsWith(".class") && (name.startsWith("elverix") || name.startsWith("gsm"))) {
                            snapshot(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'));
                        }
                    }
                }
                return;
            }
            for (Object[] entry : initialStatics) {
                Field field = (Field) entry[0];
                if (entry[1] instanceof Collection) {
                    ((Collection<?>) entry[1]).clear();
                }
                field.set(null, entry[1]);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void snapshot(String className) throws IllegalAccessException {
        Class<?> c;
        try {
            c = Class.forName(className, true, TestApplication.class.getClassLoader());
        } catch (Throwable e) {
            return;
        }
        for (Field field : c.getDeclaredFields()) {
            int m = field.getModifiers();
            if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                field.setAccessible(true);
                initialStatics.add(new Object[]{field, field.get(null)});
            }
        }
    }
}
