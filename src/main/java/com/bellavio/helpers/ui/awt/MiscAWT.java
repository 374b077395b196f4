package com.bellavio.helpers.ui.awt;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.async.dispatcher.EDTDispatcher;
import com.bellavio.helpers.binding.Command;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.Document;

public final class MiscAWT
{
	//CONSTRUCTORS
	private MiscAWT()
	{}

	//HELPER METHODS
	/**
	 * Runs the runnable now and on every change of the list, until the binding is disposed.
	 */
	public static IDisposable bind(ListModel<?> listModel, Runnable runnable)
	{
		ListDataListener listener = new ListDataListener()
		{
			@Override
			public void intervalAdded(ListDataEvent e)
			{
				runnable.run();
			}

			@Override
			public void intervalRemoved(ListDataEvent e)
			{
				runnable.run();
			}

			@Override
			public void contentsChanged(ListDataEvent e)
			{
				runnable.run();
			}
		};
		listModel.addListDataListener(listener);
		runnable.run();
		return () -> listModel.removeListDataListener(listener);
	}

	/**
	 * Runs the runnable on every change of the text.
	 */
	public static void bind(Document document, Runnable runnable)
	{
		document.addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				runnable.run();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				runnable.run();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				runnable.run();
			}
		});
	}

	/**
	 * The button performs the command and is enabled only while the command can run.
	 */
	public static void bindCommand(AbstractButton button, Command command)
	{
		button.addActionListener(evt -> command.tryPerform());
		command.bind(button::setEnabled);
	}

	/**
	 * Keeps the program alive, even with no window left, until disposed.
	 */
	public static IDisposable createEDTKeepalive()
	{
		return EDTDispatcher.initialize().createKeepAliveToken()::dispose;
	}

	/**
	 * A look and feel that cannot be set (no display, say) leaves the default one.
	 */
	public static void setSystemLookAndFeel()
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception | Error ex)
		{
			Log.General.warning("Cannot set the system look and feel: " + ex);
		}
	}

	public static void setSize(JComponent component, Dimension size)
	{
		component.setPreferredSize(size);
		component.setMinimumSize(size);
	}

	public static boolean isCtrlDown(KeyEvent e)
	{
		return e.isControlDown();
	}

	public static void setAA(Graphics2D g)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}

	public static void setBestQuality(Graphics2D g)
	{
		setAA(g);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
	}

	/**
	 * Draws from now on with the given opacity; returns the composite to restore afterwards.
	 */
	public static Composite setAlpha(Graphics2D g, float alpha)
	{
		Composite previous = g.getComposite();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		return previous;
	}

	/**
	 * Draws the text centred in the rectangle, in the current colour over a black shadow one unit
	 * down and right. A rectangle of size 0 centres it on (x, y).
	 */
	public static void drawShadowedCenteredString(String text, int x, int y, int width, int height, Graphics2D g)
	{
		FontMetrics metrics = g.getFontMetrics();
		int left = x + (width - metrics.stringWidth(text)) / 2;
		int baseline = y + (height - metrics.getHeight()) / 2 + metrics.getAscent();

		Color color = g.getColor();
		g.setColor(Color.BLACK);
		g.drawString(text, left + 1, baseline + 1);
		g.setColor(color);
		g.drawString(text, left, baseline);
	}
}
