/*
 * Loads the string table through TextLayout and checks that each tested string is printable ASCII
 * with a width under 176. It also decodes every frame of six sprite sheets and checks the glyph
 * and sound counts the menu loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The packed resources decode through the game's own loaders, and every string it draws exists. */
public class ResourcesTest {
	static void drawable(TextLayout strings, int line, int section) {
		// seek fills chars with a zero-terminated string and returns its length.
		int length = strings.seek(line, section);
		for (int i = 0; i < length; i++) {
			assertTrue(line + "/" + section, strings.chars[i] >= 32 && strings.chars[i] <= 126);
		}
		assertTrue(MidletHost.menu.textWidth(strings.chars) < 176);
	}

	@Test
	public void stringsFontSheetsAndSoundIndexDecode() throws Exception {
		MidletHost.start();
		TextLayout strings = new TextLayout(MidletHost.menu);
		strings.open("/a");
		strings.readTables();
		for (int line = 0; line < 77; line++) {
			drawable(strings, line, 0);
		}
		for (int section = 1; section <= 6; section++) {
			int line = 0;
			// Sections 1 to 6 end at a line starting with '$'; empty lines do not end them. The
			// line before the '$' line must start with '_'.
			while (strings.seek(line, section) == 0 || strings.chars[0] != '$') {
				drawable(strings, line, section);
				line++;
			}
			strings.seek(line - 1, section);
			assertEquals('_', strings.chars[0]);
		}
		for (int line = 0; line < 183; line++) {
			drawable(strings, line, 7);
		}
		// glyphBase plus one glyph per three table entries must equal 133.
		assertEquals(32 + 101, MidletHost.menu.glyphBase + MidletHost.menu.glyphTable.length / 3);

		String[] sheets = { "/f", "/g", "/h", "/i", "/j", "/k" };
		int[] frames = { 36, 33, 33, 8, 15, 11 };
		for (int s = 0; s < sheets.length; s++) {
			TextLayout sheet = new TextLayout(MidletHost.menu);
			// Only "/f" reads the 768-byte palette. The other sheets use what it left in
			// GameHost.saveBuffer.
			sheet.open(sheets[s], s == 0);
			for (int i = 0; i < frames[s]; i++) {
				assertTrue(sheets[s] + " " + i, sheet.nextSprite().getWidth() > 0);
			}
		}
		assertEquals(8, MidletHost.menu.soundCount);
		for (int i = 0; i < 8; i++) {
			assertEquals(0, MidletHost.menu.soundFlags[i]);
		}
	}
}
