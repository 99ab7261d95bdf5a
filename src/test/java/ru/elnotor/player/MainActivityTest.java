package ru.elnotor.player;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h667dp-xxhdpi")
public class MainActivityTest {
    @After
    public void tearDown() {
        Host.resetWork();
    }

    @Test
    public void startShowsBuiltInCatalog() {
        ActivityController<MainActivity> app = Host.launch();
        Host.idleUntil(() -> Host.find(app.get(), "Все треки · 3") != null);
        assertNotNull(Host.find(app.get(), "Колобок"));
    }
}
