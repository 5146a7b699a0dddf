import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a start: Robolectric boots the application that src/main/AndroidManifest.xml
 * names, in the app's main process, and the SDK logs its start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSdk {

    /**
     * Reading the application makes Robolectric boot it, so the printed class name is the
     * application the manifest named.
     */
    @Test
    public void start() {
        System.out.println("started " + RuntimeEnvironment.getApplication().getClass().getName());
    }
}
