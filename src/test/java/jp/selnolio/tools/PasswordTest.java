/*
 * Round-trips each password through getStoredPassword and setStoredPassword, so every check runs
 * against the stored form; the cases are the empty password, case-sensitive matching, salting and
 * a stored value with the MD5 prefix.
 */
package jp.selnolio.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The open password as it is stored and checked. */
public class PasswordTest {

	private static Password stored(String plain) {
		Password p = new Password();
		p.setStoredPassword(new Password(plain).getStoredPassword());
		return p;
	}

	@Test
	public void aSavedEmptyPasswordIsStillEmpty() {
		Password p = stored("");
		assertTrue(p.getStoredPassword().startsWith(Password.METHOD_PBKDF2));
		assertTrue("the change dialog must not ask for it", p.isEmptyPassword());
	}

	@Test
	public void aSavedPasswordMatchesOnlyItself() throws Exception {
		Password p = stored("secret");
		assertFalse(p.isEmptyPassword());
		assertTrue(p.equals("secret"));
		assertFalse(p.equals("Secret"));
		assertFalse(p.equals(""));
	}

	@Test
	public void aPasswordIsStoredSaltedAndOneStoredAsMd5StillMatches() throws Exception {
		// Two stores of the same text differ, which shows a salt is mixed into each one.
		assertFalse(new Password("pw").getStoredPassword().equals(new Password("pw").getStoredPassword()));
		Password old = new Password();
		old.setStoredPassword(Password.METHOD_MD5 + "8FB7591891E4D63C893B163D8876640A");
		assertTrue(old.equals("pw"));
		assertFalse(old.equals("Pw"));
	}
}
