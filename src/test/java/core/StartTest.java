package core;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class StartTest {
	/** Without the platform's packed resource the integrity check ends the MIDlet at its start. */
	@Test
	void startStopsAtTheIntegrityCheck() throws Exception {
		GameMIDlet m = Host.newMidlet();
		assertNotNull(MIDletBridge.getMIDletContext(m));
		assertThrows(RuntimeException.class, m::startApp);
		// Ending at the check clears the MIDlet's context.
		assertNull(MIDletBridge.getMIDletContext(m));
		// Calling the check directly also throws, so the failure comes from it.
		assertThrows(RuntimeException.class, GameView2::checkTamper0);
	}
}
