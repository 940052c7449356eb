/*
 * Exercises the editor of a new message window and new sticky sets in a freshly started program.
 * The tests cover undo, redo, cut and paste of typed text, a pasted image kept through undo and
 * redo, and colour schemes across a sticky set. setUp starts the program with user fay and keeps
 * its window manager, which tests index after waitForWindows; tearDown quits the program.
 */
package obbebex.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import obbebex.Attachment;
import obbebex.TestHomes;

/** Editing a new message, and a new sticky set. */
public class MessageEditingTest {

	private RunningProgram program;
	private SWTMessageWindowManager windows;

	@Before
	public void setUp() throws Exception {
		File home = TestHomes.newHome("app.userName=fay\n");
		TestHomes.writeLaunch(home, "ipm", "ipmsg", 2426, "port=2425\n");
		program = RunningProgram.start(home);
		windows = program.main.getSWTMessageWindowManager();
	}

	@After
	public void tearDown() throws Exception {
		program.quit();
	}




	@Test
	public void typingCanBeUndoneRedoneCopiedAndPasted() throws Exception {
		program.actions().doMenuFileNew(null);
		program.waitForWindows(1);
		SWTMessageWindow window = windows.get(0);
		SWTMessageWindow.Actions actions = RunningProgram.actionsOf(window);
		StyledText text = (StyledText) RunningProgram.find(RunningProgram.shellOf(window), StyledText.class);

		// hello is typed, then the caret moves to 0 and say is inserted, giving say hello; one
		// undo must remove only the second insert.
		text.insert("hello");
		text.setSelection(0);
		text.insert("say ");
		assertEquals("say hello", text.getText());
		actions.doMenuEditUndo(null);
		assertEquals("hello", text.getText());
		actions.doMenuEditRedo(null);
		assertEquals("say hello", text.getText());

		// Offsets 0 to 4 select the text say and its space; cutting it leaves hello, and pasting
		// at the end, offset 5, gives hellosay with the space last.
		text.setSelection(0, 4);
		actions.doMenuEditCut(null);
		assertEquals("hello", text.getText());
		text.setSelection(text.getCharCount());
		actions.doMenuEditPaste(null);
		program.pump(100);
		assertEquals("hellosay ", text.getText());
		// One undo removes the whole paste, not single characters.
		actions.doMenuEditUndo(null);
		assertEquals("hello", text.getText());
	}

	@Test
	public void aPastedInlineImageIsShownAgainAfterUndoAndRedo() throws Exception {
		program.actions().doMenuFileNew(null);
		program.waitForWindows(1);
		SWTMessageWindow.Actions actions = RunningProgram.actionsOf(windows.get(0));
		StyledText text = (StyledText) RunningProgram.find(RunningProgram.shellOf(windows.get(0)), StyledText.class);
		Clipboard clip = new Clipboard(program.display);
		// A 4 by 4, 24-bit image with red, green and blue masks, put on the clipboard as an image
		// only.
		clip.setContents(new Object[] {new ImageData(4, 4, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF))},
				new Transfer[] {ImageTransfer.getInstance()});
		clip.dispose();
		actions.doMenuEditPaste(null);
		// Undo right after the paste empties the editor; redo must bring back one U+FFFC object
		// replacement character.
		actions.doMenuEditUndo(null);
		assertEquals("", text.getText());
		actions.doMenuEditRedo(null);
		assertEquals("\uFFFC", text.getText());
		// The style range at offset 0 carries the Attachment, whose data must be an SWT Image
		// again after redo.
		Attachment shown = (Attachment) text.getStyleRangeAtOffset(0).data;
		assertTrue(shown.data instanceof Image);
		// Redraws and pumps events, so a paint runs with the restored image.
		text.redraw();
		program.pump(300);
	}

	@Test
	public void aNewStickySetIsColouredFromTheSchemesAndItsSchemeCanBeCopied() throws Exception {
		// One command opens three sticky windows.
		program.actions().doMenuFileNewStickiesSet(null);
		program.waitForWindows(3);
		for (int i = 0; i < 3; i++) {
			assertEquals("StickyStyle", RunningProgram.styleOf(windows.get(i)).getClass().getSimpleName());
		}
		String first = windows.get(0).getMessage().toColorSchemeString();
		String second = windows.get(1).getMessage().toColorSchemeString();
		// toColorSchemeString gives each message's colours as text, so schemes are compared as
		// strings.
		assertFalse("each sticky of a set has its own scheme", first.equals(second));

		// Copies the first sticky's scheme and pastes it into the second; synchMessage is called
		// before the second message is read.
		RunningProgram.actionsOf(windows.get(0)).doPopupStickyCopyColorScheme(null);
		RunningProgram.actionsOf(windows.get(1)).doPopupStickyPasteColorScheme(null);
		program.pump(100);
		windows.get(1).synchMessage();
		assertEquals(first, windows.get(1).getMessage().toColorSchemeString());

		// The duplicate becomes the fourth window, get(3), and must be a sticky carrying the first
		// one's scheme.
		RunningProgram.actionsOf(windows.get(0)).doPopupStickyDuplicate(null);
		program.waitForWindows(4);
		assertEquals("StickyStyle", RunningProgram.styleOf(windows.get(3)).getClass().getSimpleName());
		windows.get(3).synchMessage();
		assertEquals(first, windows.get(3).getMessage().toColorSchemeString());
	}
}
