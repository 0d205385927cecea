import static org.junit.Assert.*;

import org.junit.Test;

/** New game on the default map, the terrorists' first class, freeze time, walking, walls. */
public class RoundTest {

    @Test
    public void loadsTeamMenuClassThenWalks() throws Exception {
        Phone.start();
        Phone.press("58885");
        long end = System.currentTimeMillis() + 5000;
        StringBuffer steps = new StringBuffer();
        int last = -99;
        while (Phone.num("GameMIDlet", "Global") != 3 && System.currentTimeMillis() < end) {
            int step = Phone.num("GameCanvas", "loadStep");
            if (step != last) steps.append(step).append(' ');
            last = step;
            Thread.sleep(2);
        }
        System.out.println("STEPS " + steps);
        Thread.sleep(300);
        Object player = Phone.get("GameCanvas", "player");
        System.out.println("phase " + Phone.num("GameCanvas", "phase") + " pos " + Phone.get(player, "posX") + "," + Phone.get(player, "posY"));
        Phone.press('5');
        Phone.press('5');
        Thread.sleep(300);
        System.out.println("phase " + Phone.num("GameCanvas", "phase") + " pos " + Phone.get(player, "posX") + "," + Phone.get(player, "posY"));
        Thread.sleep(5000);
        Phone.hold('6', 1000);
        System.out.println("phase " + Phone.num("GameCanvas", "phase") + " pos " + Phone.get(player, "posX") + "," + Phone.get(player, "posY"));
        Phone.hold('2', 2000);
        System.out.println("phase " + Phone.num("GameCanvas", "phase") + " pos " + Phone.get(player, "posX") + "," + Phone.get(player, "posY"));
        assertEquals("[]", Phone.errors.toString());
    }
}
