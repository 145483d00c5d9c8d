import org.junit.Test;

/** Jobs 1-6: launch, loading, splashes, main menu, then New game into the city map. */
public class StartTest {

    @Test
    public void newGameFromTheMainMenuOpensTheCityMap() throws Exception {
        HeadlessMidlet.startToMainMenu();
        HeadlessMidlet.newCityFromMainMenu();
    }
}
