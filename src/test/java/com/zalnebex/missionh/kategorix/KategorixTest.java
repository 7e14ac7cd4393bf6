/*
 * Robolectric tests that run MainActivity on a landscape 1280×800 dp xhdpi screen and check the
 * kiosk's dressing game: choosing a profession, dressing silhouettes, validating, timing out and
 * recreation. The tests play the game with real touch events and read its private state by
 * reflection. The helper chain substrat() → commandes()/objets() → boutons()/box() follows the
 * game's object graph, from the fragment down to its buttons and object slots. Every tap() idles
 * the main looper, so the frame loop redraws before screen() captures the window. Assertions then
 * read pixel colours at fixed offsets from each zone.
 */
package com.zalnebex.missionh.kategorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * At xhdpi, 1 dp is 2 px, so the window is 2560×1600 px; absolute coordinates such as (2400, 1250)
 * and (10, 1550) depend on this size, and layoutScalesWithTheDisplay overrides it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-xhdpi")
public class KategorixTest {

    // The kiosk's mother app is another program: a launcher activity of its package stands in
    private static final ComponentName MOTHER = new ComponentName(TimedActivity.MOTHER, TimedActivity.MOTHER + ".Main");

    /**
     * Kept so tests can pause, stop or recreate the same activity, not only read it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // The MAIN/LAUNCHER filter lets the package manager resolve a launch intent for the mother
        // package; touchRestoresBrightness removes the activity to test the case where no launch
        // happens.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(MOTHER);
        packages.addIntentFilterForActivity(MOTHER, launcher);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets the frame loop posted on resume draw a few frames, so the first screen() already
        // shows content.
        idle(100);
    }

    // Launch: the first screen, saved as target/kategorix.png (the README's start command)
    @Test
    public void launchShowsFirstScreen() throws Exception {
        Window window = activity.getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Mode 0 is manual brightness, and 255 is the top of the brightness range; the idle tests
        // expect 255 to drop to 0 and come back.
        assertEquals(0, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(255, brightness());
        assertSame(activity.fragment, activity.getFragmentManager().findFragmentByTag("main_fragment"));
        assertEquals(4096, activity.fragment.getId());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        Bitmap screen = screen();
        // FileOutputStream throws if the target directory does not exist, which fails the test
        // before any pixel check runs.
        try (FileOutputStream out = new FileOutputStream("target/kategorix.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each profession button is checked at the same two offsets: (200, 20) for the label and
        // (200, 120) for the status.
        for (Kategorix.Metier bouton : boutons()) {
            assertEquals(0xF5F5F5, rgb(screen, bouton, 200, 20));   // unselected label
            assertEquals(0x9A9A9A, rgb(screen, bouton, 200, 120));  // INACTIF state
        }
        assertEquals(0xFFF3B0, rgb(screen, field(commandes(), "__consigne"), 20, 20));
        assertEquals(0x505050, screen.getPixel(965, 700) & 0xFFFFFF);   // empty silhouette
        assertEquals(0xFCFCFC, screen.getPixel(2400, 1250) & 0xFFFFFF); // objects box
        assertEquals(0x333333, rgb(screen, field(objets(), "__btnAccessoires"), 5, 5));
        assertEquals(0xDDDDDD, rgb(screen, field(objets(), "__btnTenues"), 5, 5));
        assertEquals(0x444444, rgb(screen, field(substrat(), "__bouton_retour"), 5, 5));
    }

    @Test
    public void tapOnProfessionSelectsIt() throws Exception {
        // Profession constants index the buttons array, so boutons()[PLOMBIER] is that
        // profession's button.
        Kategorix.Metier bouton = boutons()[Kategorix.Substrat.PLOMBIER];
        tap(bouton);
        Bitmap screen = screen();
        assertEquals(0x202020, rgb(screen, bouton, 200, 20));
        assertEquals(0xF5F5F5, rgb(screen, boutons()[Kategorix.Substrat.BANQUIER], 200, 20));
        // Both the label and the silhouettes box record the chosen type; the label is also visible
        // above the silhouette at (735, 120).
        assertEquals(Kategorix.Substrat.PLOMBIER, (int) field(field(substrat(), "__etiquette"), "__type"));
        assertEquals(Kategorix.Substrat.PLOMBIER, (int) field(field(substrat(), "__silhouettes"), "__type"));
        assertEquals(0x202020, screen.getPixel(735, 120) & 0xFFFFFF); // label above the silhouette
    }

    @Test
    public void tabsSwitchBetweenOutfitsAndAccessories() throws Exception {
        // A profession must be chosen first, because object taps without one change nothing (see
        // tapsOutOfTurnChangeNothing).
        tap(boutons()[0]);
        tap(field(objets(), "__btnTenues"));
        assertEquals(Kategorix.Objet.TENUE, (int) field(objets(), "__flag"));
        assertEquals(0x333333, rgb(screen(), field(objets(), "__btnTenues"), 5, 5));
        tap(field(objets(), "__btnAccessoires"));
        assertEquals(Kategorix.Objet.ACCESSOIRE, (int) field(objets(), "__flag"));
    }

    @Test
    public void dressingSwapsObjectsAndMarksTheButton() throws Exception {
        Kategorix.Silhouette sil = silhouette(Kategorix.Substrat.CUISINIER);
        tap(boutons()[Kategorix.Substrat.CUISINIER]);
        Kategorix.Objet first = box()[Kategorix.Objet.ACCESSOIRE][0];
        Kategorix.Objet second = box()[Kategorix.Objet.ACCESSOIRE][1];
        int homeX = first.getPosX();
        // The worn accessory leaves its box slot (the slot becomes null). Tapping a second
        // accessory puts the first back in slot 0 at its original x and empties the second's slot.
        tap(first);
        assertSame(first, sil.getAccessoire());
        assertNull(box()[Kategorix.Objet.ACCESSOIRE][0]);
        tap(second);
        assertSame(second, sil.getAccessoire());
        assertSame(first, box()[Kategorix.Objet.ACCESSOIRE][0]);
        assertEquals(homeX, first.getPosX());
        assertNull(box()[Kategorix.Objet.ACCESSOIRE][1]);
        // An accessory alone keeps the button INACTIF; it turns ACTIF only once an outfit is worn
        // as well.
        assertEquals(Kategorix.Metier.STATUS_INACTIF, boutons()[Kategorix.Substrat.CUISINIER].getEtat());

        tap(field(objets(), "__btnTenues"));
        tap(box()[Kategorix.Objet.TENUE][2]);
        assertEquals(Kategorix.Metier.STATUS_ACTIF, boutons()[Kategorix.Substrat.CUISINIER].getEtat());
        assertEquals(0x2F6FD0, rgb(screen(), boutons()[Kategorix.Substrat.CUISINIER], 200, 120));
    }

    @Test
    public void validatingRightShowsConclusionAndMenuLeaves() throws Exception {
        for (int type = 0; type < 5; type++) {
            // The test treats giving each profession the outfit and accessory with its own index
            // as the correct answer.
            dress(type, type, type);
        }
        Object valider = field(commandes(), "__valider");
        assertEquals(0xF08C00, rgb(screen(), valider, 20, 20));
        // Once every answer is right, each button is OK and locked, the conclusion and the menu
        // button are drawn, and the instruction is shown where Valider was.
        tap(valider);
        for (Kategorix.Metier bouton : boutons()) {
            assertEquals(Kategorix.Metier.STATUS_OK, bouton.getEtat());
            assertTrue(bouton.isLocked());
        }
        Bitmap screen = screen();
        assertEquals(0x2E9E4A, screen.getPixel(2000, 300) & 0xFFFFFF); // conclusion
        assertEquals(0x7B1FA2, rgb(screen, field(substrat(), "__bouton_menu"), 5, 5));
        assertEquals(0xFFF3B0, rgb(screen, field(commandes(), "__consigne"), 20, 20)); // all OK: no Valider
        tap(field(substrat(), "__bouton_menu"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void validatingWithMistakesResetsTheWrongOnes() throws Exception {
        // Outfit 1 and its y are taken before dressing, so the test can later check that it
        // returns to the same slot and place.
        Kategorix.Objet tenue = box()[Kategorix.Objet.TENUE][1];
        int homeY = tenue.getPosY();
        dress(0, 1, 0);
        dress(1, 0, 1); // FOOTBALLEUR and BANQUIER wear each other's outfit
        for (int type = 2; type < 5; type++) {
            dress(type, type, type);
        }
        tap(field(commandes(), "__valider"));
        Kategorix.Metier[] boutons = boutons();
        for (int type = 0; type < 5; type++) {
            // Only the two swapped professions become ERREUR and stay unlocked; the other three
            // become OK and are locked.
            assertEquals(type < 2 ? Kategorix.Metier.STATUS_ERREUR : Kategorix.Metier.STATUS_OK, boutons[type].getEtat());
            assertEquals(type >= 2, boutons[type].isLocked());
        }
        // A wrong silhouette gives back what it wore: profession 0 loses its outfit and profession
        // 1 its accessory, and the items return to their box slots.
        assertNull(silhouette(0).getTenue());
        assertNull(silhouette(1).getAccessoire());
        assertSame(tenue, box()[Kategorix.Objet.TENUE][1]);
        assertEquals(homeY, tenue.getPosY());
        assertNotNull(box()[Kategorix.Objet.ACCESSOIRE][0]);
        assertEquals(0xC62828, screen().getPixel(700, 660) & 0xFFFFFF); // error message

        // After 3 s the errors revert to INACTIF, the label shows BANQUIER, and the red message at
        // (700, 660) is no longer drawn.
        idle(3000);
        assertEquals(Kategorix.Metier.STATUS_INACTIF, boutons[0].getEtat());
        assertEquals(Kategorix.Metier.STATUS_INACTIF, boutons[1].getEtat());
        assertEquals(Kategorix.Substrat.BANQUIER, (int) field(field(substrat(), "__etiquette"), "__type"));
        assertFalse(0xC62828 == (screen().getPixel(700, 660) & 0xFFFFFF));
    }

    @Test
    public void tapsOutOfTurnChangeNothing() throws Exception {
        // Before any profession is chosen, an object tap leaves the object in its slot and dresses
        // nothing.
        Kategorix.Objet objet = box()[Kategorix.Objet.ACCESSOIRE][0];
        tap(objet); // no profession chosen yet
        assertSame(objet, box()[Kategorix.Objet.ACCESSOIRE][0]);
        assertNull(silhouette(0).getAccessoire());

        dress(0, 0, 0);
        // Tapping where Valider would be, while four silhouettes are undressed, leaves the dressed
        // button ACTIF and sets no success flag.
        tap(field(commandes(), "__valider")); // its place, while the others are undressed
        assertEquals(Kategorix.Metier.STATUS_ACTIF, boutons()[0].getEtat());
        assertFalse((boolean) field(substrat(), "__flagMsgOK"));
    }

    @Test
    public void silhouettesCheckListsIncompleteAndWrongButNeverNone() throws Exception {
        // Silhouette 0 is right, 1 wears a wrong outfit, 3 has only an accessory, and 2 and 4 are
        // untouched; check() lists every index except 0, in ascending order.
        dress(0, 0, 0);
        dress(1, 2, 1);
        tap(boutons()[3]);
        tap(box()[Kategorix.Objet.ACCESSOIRE][3]);
        Kategorix.SilhouettesBox silhouettes = field(substrat(), "__silhouettes");
        assertArrayEquals(new int[] { 1, 2, 3, 4 }, silhouettes.check().array());
    }

    @Test
    public void retourLeaves() throws Exception {
        tap(field(substrat(), "__bouton_retour"));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w640dp-h400dp-land-xhdpi")
    public void layoutScalesWithTheDisplay() throws Exception {
        // 1280 px wide for a 2560 px background: Retour's (80, 1330) comes to (40, 665)
        assertEquals(0x444444, screen().getPixel(45, 670) & 0xFFFFFF);
        tap(45, 670);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void idleTimeoutHandsBackToMotherApp() throws Exception {
        // Clock trace: the touch at 2 s restarts the 30 s timeout, so nothing launches at 31 s. At
        // 32.1 s it fires, darkens the screen and starts the mother app with locked=false and
        // NEW_TASK|CLEAR_TOP.
        idle(2000);
        tap(10, 1550); // a touch on the bare background restarts the 30 s
        idle(29000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(1100);
        assertEquals(0, brightness());
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimedActivity.MOTHER, launch.getComponent().getPackageName());
        assertFalse(launch.getBooleanExtra("locked", true));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, launch.getFlags());

        tap(10, 1550);
        // After stop, 31 s without a touch starts nothing, so the timeout does not run while the
        // activity is stopped.
        controller.pause().stop();
        idle(31000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void touchRestoresBrightness() throws Exception {
        // The mother app missing: the screen only darkens
        shadowOf(activity.getPackageManager()).removeActivity(MOTHER);
        // Without a resolvable mother activity, the timeout only sets brightness to 0, and one
        // touch brings it back to 255.
        idle(30000);
        assertEquals(0, brightness());
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(10, 1550);
        assertEquals(255, brightness());
    }

    @Test
    public void stoppingGivesAFreshGame() throws Exception {
        dress(0, 0, 0);
        Kategorix.Substrat played = substrat();
        // Stopping builds a new Substrat, so the dressed silhouette, the ACTIF status and the
        // chosen label are all reset to NONE/INACTIF.
        controller.pause().stop();
        assertNotSame(played, substrat());
        assertNull(silhouette(0).getTenue());
        assertEquals(Kategorix.Metier.STATUS_INACTIF, boutons()[0].getEtat());
        assertEquals(Kategorix.Substrat.NONE, (int) field(field(substrat(), "__etiquette"), "__type"));
    }

    @Test
    public void backFinishes() {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsOneRestoredFragment() throws Exception {
        // After recreation, container 4096 must hold one child: the restored fragment is the one
        // found by tag, and no duplicate is added. It must also be resumed.
        controller.recreate();
        activity = controller.get();
        idle(100);
        assertEquals(1, ((ViewGroup) activity.findViewById(4096)).getChildCount());
        assertSame(activity.getFragmentManager().findFragmentByTag("main_fragment"), activity.fragment);
        assertTrue(activity.fragment.isResumed());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Kategorix.Substrat before = substrat();
        controller.pause().stop();
        assertNotSame(before, substrat());
    }

    /**
     * The order matters: the accessory tab is the one active at launch, so the accessory is tapped
     * first. The helper then switches to outfits and back, so the next call starts on accessories
     * again.
     */
    private void dress(int type, int tenue, int accessoire) throws Exception {
        tap(boutons()[type]);
        tap(box()[Kategorix.Objet.ACCESSOIRE][accessoire]);
        tap(field(objets(), "__btnTenues"));
        tap(box()[Kategorix.Objet.TENUE][tenue]);
        tap(field(objets(), "__btnAccessoires"));
    }

    private void idle(long millis) {
        // Advances Robolectric's clock and runs every task that falls due, including frame-loop
        // draws and game timers.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private void tap(Object zone) {
        Kategorix.Zone z = (Kategorix.Zone) zone;
        // A quarter into the zone: inside the shrunk hit area of an object in the box too
        tap(z.getPosX() + z.getWidth() / 4f, z.getPosY() + z.getHeight() / 4f);
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same instant and point make one tap; the sketch view handles it and
        // passes it on to the activity.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Gives the frame loop time to redraw, so later pixel reads see the result of the tap.
        idle(50);
    }

    private int brightness() throws Exception {
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    private Bitmap screen() {
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size, so screen coordinates and bitmap coordinates
        // are the same.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        return shot;
    }

    private static int rgb(Bitmap screen, Object zone, int dx, int dy) {
        Kategorix.Zone z = (Kategorix.Zone) zone;
        // Offsets are relative to the zone's top-left corner; the mask drops alpha, so colours
        // compare as 0xRRGGBB.
        return screen.getPixel(z.getPosX() + dx, z.getPosY() + dy) & 0xFFFFFF;
    }

    private Kategorix.Substrat substrat() {
        return activity.fragment.substrat;
    }

    private Object commandes() throws Exception {
        return field(substrat(), "__commandes");
    }

    private Object objets() throws Exception {
        return field(substrat(), "__objets");
    }

    private Kategorix.Metier[] boutons() throws Exception {
        return field(commandes(), "__boutons");
    }

    private Kategorix.Objet[][] box() throws Exception {
        return field(objets(), "__objets");
    }

    private Kategorix.Silhouette silhouette(int type) throws Exception {
        return ((Kategorix.SilhouettesBox) field(substrat(), "__silhouettes")).getSilhouette(type);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own runtime class, so a field inherited from
        // a superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The cast is unchecked; a wrong expected type fails with ClassCastException at the
        // caller's assignment or cast, not here.
        return (T) f.get(owner);
    }
}
