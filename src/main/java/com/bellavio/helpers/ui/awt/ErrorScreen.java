package com.bellavio.helpers.ui.awt;

import com.bellavio.helpers.Misc;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows an error in place of a window's content.
 */
public final class ErrorScreen
{
	//CONSTRUCTORS
	private ErrorScreen()
	{}

	//HELPER METHODS
	/**
	 * Replaces the container's content with the title and the stack trace, and prints them to
	 * stderr.
	 */
	public static void showAndDump(Container container, Throwable ex, String title)
	{
		String text = title + "\n\n" + Misc.printException(ex);
		System.err.println(text);

		JTextArea textArea = new JTextArea(text);
		textArea.setEditable(false);

		container.removeAll();
		container.setLayout(new BorderLayout());
		container.add(new JScrollPane(textArea), BorderLayout.CENTER);
		container.revalidate();
		container.repaint();
	}
}
