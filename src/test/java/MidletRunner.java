import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test method on the copy of its class that the MIDlet's class loader loads, so the
 * test sees the game's statics (SC3.screen, MainCanvas.gameState) and its resource reads work.
 * The emulator boots the game once per JVM, on the first test. @Before and @After methods run
 * on JUnit's own copy and see none of that, so tests have none.
 */
public final class MidletRunner extends BlockJUnit4ClassRunner
{
    private static ClassLoader loader;

    public MidletRunner(Class<?> type) throws InitializationError
    {
        super(type);
    }

    static synchronized ClassLoader loader()
    {
        if (loader == null)
        {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclasspath",
                "target/classes" + File.pathSeparator + "target/test-classes", "SC3"});
            Object midlet = MIDletBridge.getCurrentMIDlet();
            // A MIDlet that fails to start leaves the emulator's launcher as the current one.
            if (midlet == null || !midlet.getClass().getName().equals("SC3"))
            {
                throw new IllegalStateException("the emulator did not start SC3: " + midlet);
            }
            loader = midlet.getClass().getClassLoader();
        }
        return loader;
    }

    @Override
    protected Statement methodInvoker(final FrameworkMethod method, Object test)
    {
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                Class<?> type = Class.forName(method.getDeclaringClass().getName(), true, loader());
                try
                {
                    type.getMethod(method.getName()).invoke(type.getConstructor().newInstance());
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause();
                }
            }
        };
    }
}
