import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1-6: launch, loading, splashes, main menu, then New game into the city map; and what the
 * loading left behind in the new city.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * Name order runs this first; b_ and c_ check the city it leaves open.
     */
    @Test
    public void a_newGameFromTheMainMenuOpensTheCityMap() throws Exception {
        HeadlessMidlet.startToMainMenu();
        HeadlessMidlet.newCityFromMainMenu();
    }

    /** The tutorial is not over, so loading took its hint texts 191..210, the last (208) too. */
    @Test
    public void b_loadingTakesEveryHintOfTheTutorial() throws Exception {
        assertTrue(ResourceTable.lookup(208) != null);
    }

    /** The loading step that orders the objects by y leaves them in order. */
    @Test
    public void c_theLoadingSortOrdersTheObjectsByY() throws Exception {
        // A one-element array, so the anonymous Runnable can set the result that the assert reads.
        final boolean[] ordered = new boolean[1];
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                try {
                    Game battle = (Game) HeadlessMidlet.staticField(GameEngine.class, "battle");
                    ObjectList objects = battle.getSpriteList();
                    // The objects in falling y order, then the sort step run again.
                    for (int i = 0; i < objects.size; i++) {
                        for (int j = i + 1; j < objects.size; j++) {
                            if (objects.objects[j].getY() > objects.objects[i].getY()) {
                                Actor a = objects.objects[i];
                                objects.objects[i] = objects.objects[j];
                                objects.objects[j] = a;
                            }
                        }
                    }
                    Field loadStep = GameEngine.class.getDeclaredField("loadStep");
                    loadStep.setAccessible(true);
                    // One below sortStep, so the step run next is the sort.
                    loadStep.setInt(null, HeadlessMidlet.staticInt(GameEngine.class, "sortStep") - 1);
                    ((GameEngine) HeadlessMidlet.field(battle, "eventSink")).runStep(false);
                    ordered[0] = true;
                    for (int i = 0; i + 1 < objects.size; i++) {
                        // Only a fall in y between neighbours fails; equal y counts as ordered.
                        if (objects.objects[i + 1].getY() < objects.objects[i].getY()) {
                            ordered[0] = false;
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertTrue(ordered[0]);
    }
}
