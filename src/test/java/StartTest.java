/*
 * Presses '5' on the language screen, then checks that screen 1 appears, that its first word reads
 * "Main menu", and that its title bar holds white pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startScreensLeadToTheLanguageScreenAndEnglishShowsTheMainMenu()
	{
		Game game = Game.toLanguageScreen(Game.JAD);
		game.press('5');
		game.waitFor("main menu", 3000, () -> game.screen() == 1);
		assertEquals("Main menu", game.word(0));
		// The title is drawn in white in the black bar above the menu.
		BufferedImage shot = game.screenshot();
		int white = 0;
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 176; x++)
				if ((shot.getRGB(x, y) & 0xffffff) == 0xffffff)
					white++;
		assertTrue("title pixels: " + white, white > 50);
	}
}
