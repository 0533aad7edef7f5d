/*
 * With a French locale the French texts load; refreshLanguage under a locale that matches no entry
 * (pt-BR) falls back to English.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LanguageTest
{
	@Test
	public void textsFollowThePhoneLocaleElseEnglish()
	{
		System.setProperty( "microedition.locale", "fr-FR" );
		Emu.start();
		assertEquals( "fr", TeamMonsterCanvas.languageCode );
		assertEquals( "Nouvelle partie", Emu.midlet.canvas.texts[2] );
		assertEquals( "Français", GameEngine.languageNames[0] );

		System.setProperty( "microedition.locale", "pt-BR" );
		GameEngine.refreshLanguage();
		assertEquals( "New game", Emu.midlet.canvas.texts[2] );
	}
}
