/*
 * Drives the program's main window end to end from the JUnit thread. A one-time setup clears
 * leftovers, writes two solid-colour images, launches the program with one of them and waits for
 * it to load. Three ordered tests then share the single static window: they save a template with
 * image layers, export the open image, then switch the language and exit. Most component reads and
 * clicks are sent to the event thread, while waitUntil polls from the test thread because loading,
 * saving and exporting finish later. Components are found by walking the container tree and
 * matching visible text and position.
 */
package com.bellavio.watermarker.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellavio.helpers.awt.MiscImg;
import com.bellavio.helpers.datasource.FileSource;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.propdb.PropDB;
import com.bellavio.watermarker.SilentStartTest;
import com.bellavio.watermarker.Watermarker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The window, started through Watermarker.main in the tests' scratch working folder; needs a
 * display (Xvfb). The tests run in order on the one window.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowTest
{
	/**
	 * The program's data folder, relative to the working folder; templates and settings.dat are
	 * read back from under it.
	 */
	private static final File	DATA	= new File("Watermarker_data");
	private static JFrame		window;

	@BeforeAll
	static void start() throws Exception
	{
		// Removes output from an earlier run, so that later existence checks and waits only see
		// files written by this run.
		for(String path : new String[] { DATA.getPath(), "photo_wm.jpg", "typed.bmp" })
			MiscIO.forceDelete(new File(path));
		// The blue 200x100 photo and the red 20x20 layer supply the pixel colours checked by the
		// first two tests.
		SilentStartTest.writeImage(new File("photo.png"), Color.BLUE, 200, 100);
		SilentStartTest.writeImage(new File("layer.png"), Color.RED, 20, 20);

		Watermarker.main(new String[] { "photo.png" });
		waitUntil(() -> Arrays.stream(Frame.getFrames()).anyMatch(x -> x.isShowing() && x.getTitle().startsWith("Watermarker 1.4")));
		// Takes the first showing frame, which assumes the program shows only one.
		window = (JFrame)Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().get();
		// The image given as argument opens once loading is done, and enables File > Close.
		waitUntil(() -> onEdt(() -> item("Close").isEnabled()));
	}

	@AfterAll
	static void exit() throws Exception
	{
		MiscIO.forceDelete(DATA);
	}

	@Test
	@Order(1)
	void templateWithAnImageLayerIsSavedToFiles() throws Exception
	{
		TemplateEditor editor = onEdt(() -> find(window, TemplateEditor.class).get(0));
		onEdt(() ->
		{
			// Of the two files only layer.png exists, so exactly one object is expected, and
			// missing.png produces the error counted below.
			buttons("+").get(0).doClick();
			return editor.addFilesAsync(List.of(new File("missing.png"), new File("layer.png")));
		});
		waitUntil(() -> onEdt(() -> editor.CurrentTemplate.get().Objects.size() == 1));
		// The file that failed to load is listed in the Errors tab.
		assertEquals(1, onEdt(() -> find((Container)find(window, JTabbedPane.class).get(0).getComponentAt(1), JList.class).get(0).getModel().getSize()));

		// A second layer is selected at once, and the layer controls follow it.
		click(() -> buttons("+").get(1));
		// layerNameField takes the second "Name" label, so this reads the layer's field and not
		// the template's.
		assertEquals("Layer1", onEdt(() -> layerNameField().getText()));

		click(() -> item("Save"));
		// A "*" in the title marks unsaved changes and "(...)" a running save, so both must be
		// gone before the files are read.
		waitUntil(() -> onEdt(() -> !window.getTitle().contains("*") && !window.getTitle().contains("(...)")));

		String name = onEdt(() -> editor.CurrentTemplate.get().Name.get());
		// The template is stored under Templates/<name>; the root node holds the name, and the
		// Layers children hold the layer names in order.
		File folder = new File(DATA, "Templates/" + name);
		PropDB.Node config = PropDB.loadSource(new FileSource(new File(folder, "config.dat"))).getRoot();
		assertEquals(name, config.getAsString());
		List<String> layerNames = new ArrayList<>();
		config.tryGetChild("Layers").forEach(x -> layerNames.add(x.getAsString()));
		assertEquals(List.of("layer", "Layer1"), layerNames);
		// The first layer's node name is its image file's name inside the template folder.
		String imageFile = config.tryGetChild("Layers").iterator().next().getName();
		assertEquals(Color.RED.getRGB(), MiscImg.loadImage(new File(folder, imageFile)).getRGB(5, 5));
		assertTrue(new File(DATA, "settings.dat").exists());
	}

	@Test
	@Order(2)
	void openImageIsExportedBesideItAndWhereTheDialogSays() throws Exception
	{
		// Export writes photo_wm.jpg beside photo.png in the working folder.
		click(() -> item("Export"));
		File exported = new File("photo_wm.jpg");
		waitUntil(exported::exists);
		// The file can exist before it is fully written, so the test waits a little before reading
		// it.
		Thread.sleep(300);
		BufferedImage image = ImageIO.read(exported);
		// The half transparent red layers over the blue photo, away from the placeholder's glyph.
		Color layered = new Color(image.getRGB(75, 25));
		// The bounds are loose because JPEG is lossy and the layer is blended; at (5,5) the photo
		// must stay blue.
		assertTrue(layered.getRed() > 150 && layered.getBlue() < 110, layered.toString());
		assertTrue(new Color(image.getRGB(5, 5)).getBlue() > 200);

		// The all-files filter: the typed extension decides the format.
		SwingUtilities.invokeLater(() -> item("Export To...").doClick());
		AtomicReference<JFileChooser> chooser = new AtomicReference<>();
		waitUntil(() -> onEdt(() ->
		{
			for(Window dialog : Window.getWindows())
				if(dialog.isShowing() && !find(dialog, JFileChooser.class).isEmpty())
					chooser.set(find(dialog, JFileChooser.class).get(0));
			return chooser.get() != null;
		}));
		File typed = new File("typed.bmp").getAbsoluteFile();
		onEdt(() ->
		{
			// With the accept-all filter no filter extension is forced, so the typed ".bmp"
			// decides the format.
			chooser.get().setFileFilter(chooser.get().getAcceptAllFileFilter());
			chooser.get().setSelectedFile(typed);
			chooser.get().approveSelection();
			return null;
		});
		waitUntil(typed::exists);
		Thread.sleep(300);
		// The format is detected from the file's content by ImageIO, not from its name.
		assertEquals("bmp", ImageIO.getImageReaders(ImageIO.createImageInputStream(typed)).next().getFormatName().toLowerCase());

		// Removing a layer is an unsaved change.
		TemplateEditor editor = onEdt(() -> find(window, TemplateEditor.class).get(0));
		// Index 1 is the second "-" in tree-walk order, beside the second "+" used before.
		click(() -> buttons("-").get(1));
		assertEquals(1, onEdt(() -> editor.CurrentTemplate.get().Objects.size()));
		assertTrue(onEdt(() -> window.getTitle().endsWith(" *")));
		click(() -> item("Save"));
		waitUntil(() -> onEdt(() -> !window.getTitle().contains("*") && !window.getTitle().contains("(...)")));
	}

	@Test
	@Order(3)
	void languageSwitchRetranslatesTheMenusAndExitEnds() throws Exception
	{
		assertEquals("File", onEdt(() -> menu(0).getText()));
		click(() -> item("Deutsch"));
		assertEquals("Datei", onEdt(() -> menu(0).getText()));
		assertTrue(onEdt(() -> window.getTitle().endsWith(" *")));

		// Yes on exit while a save still runs cannot save: the window stays, with the error shown.
		// The answer is queued before the save starts, so it runs before the save's end does.
		onEdt(() ->
		{
			answerDialogs(2);
			item("Speichern").doClick();
			item("Beenden").doClick();
			return null;
		});
		assertTrue(onEdt(window::isDisplayable));
		waitUntil(() -> onEdt(() -> !window.getTitle().contains("*") && !window.getTitle().contains("(...)")));
		// Reads the saved setting with an empty default, so a missing key fails the comparison.
		assertEquals("german", PropDB.loadSource(new FileSource(new File(DATA, "settings.dat"))).getRoot().get("Language", ""));

		// With nothing pending, Beenden closes the window; a dialog here would block this
		// invokeAndWait.
		click(() -> item("Beenden"));
		assertFalse(onEdt(window::isDisplayable));
	}

	/**
	 * Finds the button and clicks it, on the event thread.
	 */
	private static void click(Callable<AbstractButton> button) throws Exception
	{
		onEdt(() ->
		{
			button.call().doClick();
			return null;
		});
	}

	/**
	 * Answers the next dialogs of JOptionPane with Yes (or OK) once they show, on the event thread.
	 */
	private static void answerDialogs(int count)
	{
		// Each pass answers at most count showing option panes. It then queues itself again with
		// the rest, so it keeps polling on the event thread until every answer is given. Setting
		// the value closes the JOptionPane's dialog.
		SwingUtilities.invokeLater(() ->
		{
			int left = count;
			for(Window dialog : Window.getWindows())
				if(left > 0 && dialog.isShowing() && !find(dialog, JOptionPane.class).isEmpty())
				{
					find(dialog, JOptionPane.class).get(0).setValue(JOptionPane.YES_OPTION);
					--left;
				}
			if(left > 0)
				answerDialogs(left);
		});
	}

	private static JMenu menu(int index)
	{
		return window.getJMenuBar().getMenu(index);
	}

	/**
	 * The menu item with the text, from every menu.
	 */
	private static AbstractButton item(String text)
	{
		// Only the direct items of each top-level menu are searched, not the items of submenus.
		for(int i = 0; i < window.getJMenuBar().getMenuCount(); ++i)
			for(Component component : menu(i).getMenuComponents())
				if(component instanceof AbstractButton && text.equals(((AbstractButton)component).getText()))
					return (AbstractButton)component;
		throw new AssertionError("No menu item '" + text + "'");
	}

	private static List<JButton> buttons(String text)
	{
		List<JButton> result = new ArrayList<>();
		// Matches come in depth-first order, so callers pick among same-text buttons by index.
		for(JButton button : find(window, JButton.class))
			if(text.equals(button.getText()))
				result.add(button);
		return result;
	}

	/**
	 * The field beside the second "Name" label, the layer's.
	 */
	private static JTextField layerNameField()
	{
		List<JLabel> labels = new ArrayList<>();
		for(JLabel label : find(window, JLabel.class))
			if(label.getText().startsWith("Name"))
				labels.add(label);
		// The field is the first text field in the label's parent container.
		return find(labels.get(1).getParent(), JTextField.class).get(0);
	}

	/**
	 * Depth-first pre-order walk of the tree below root, excluding root itself; a type match that
	 * is also a Container is searched further too.
	 */
	private static <T> List<T> find(Container root, Class<T> type)
	{
		List<T> result = new ArrayList<>();
		for(Component component : root.getComponents())
		{
			if(type.isInstance(component))
				result.add(type.cast(component));
			if(component instanceof Container)
				result.addAll(find((Container)component, type));
		}
		return result;
	}

	/**
	 * Runs the callable on the event thread and waits for it. A checked exception is caught there
	 * and rethrown on the calling thread. Calling this from the event thread itself fails, because
	 * invokeAndWait does not allow it.
	 */
	private static <T> T onEdt(Callable<T> callable) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				result.set(callable.call());
			}
			catch(Exception ex)
			{
				failure.set(ex);
			}
		});
		if(failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/**
	 * Unlike a Supplier, the test may throw, so conditions can call onEdt directly.
	 */
	private interface Condition
	{
		boolean test() throws Exception;
	}

	private static void waitUntil(Condition condition) throws Exception
	{
		// Polls every 50 ms for up to 20 seconds, then fails the test with "timed out".
		long end = System.currentTimeMillis() + 20_000;
		while(!condition.test())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}
}
