package unnamed;

import static org.junit.Assert.assertEquals;
import static java.util.Collections.singletonList;

import harness.Device;

import org.junit.Test;

/** fxShowScores hands the scores page, under the stand-in's base address, to the platform. */
public class AScoresTest {
	static final String C = "unnamed.GameScreen";

	@Test
	public void scoresUrlGoesToPlatform() {
		Device.start("unnamed.iMidlet");
		Device.await("main menu", 10000, () -> Device.number(C, "gameState") == 1);

		iMidlet.fxShowScores(PrisonMIDlet.screen);
		assertEquals(singletonList("http://localhost/wap/ac_showscore.jsp?app=Prison_"), Device.platformRequests);
	}
}
