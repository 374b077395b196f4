package com.bellavio.watermarker.ui;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.async.Ticker;
import com.bellavio.helpers.math.Vector2D;
import com.bellavio.watermarker.Layer;
import com.bellavio.watermarker.Template;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Draws the background scaled to fit, the template's watermarks on top, and the controls of the
 * selected layer. Repaints on a timer while a layer is set.
 */
public class TemplatePreview extends JPanel implements IDisposable
{
	private static final long serialVersionUID = 1L;

	private Template currentTemplate;
	private Layer currentLayer;

	//background image: fixed reference
	private BufferedImage backgroundImage;

	private boolean disposed = false;
	private final Vector2D size = new Vector2D();

	private final Ticker ticker;

	public TemplatePreview()
	{
		super();

		setBackground(Color.LIGHT_GRAY);

		ticker = new Ticker("Preview Animator", Layer.NUM_ANIM_STROKE_FRAMES_PER_SECOND, this::repaint);
	}

	public void setBackgroundImage(final BufferedImage newImage)
	{
		backgroundImage = newImage;
		repaint();
	}

	public void setTemplate(final Template template)
	{
		currentTemplate = template;
		repaint();
	}

	public void setLayer(final Layer layer)
	{
		currentLayer = layer;

		//restart the animation for the new layer (a running ticker cannot start again); disable it if no layer: no animation needed
		ticker.stop();
		if (layer != null && !disposed)
			//if not disposed: enable animation.
			ticker.start();

		repaint();
	}

	@Override
	public void dispose()
	{
		disposed = true;
		ticker.stop();
	}

	@Override
	protected void paintComponent(final Graphics g2)
	{
		final Graphics2D g = (Graphics2D) g2;

		g.setColor(getBackground());

		final int width = getWidth();
		final int height = getHeight();
		g.fillRect(0, 0, width, height);

		if (backgroundImage != null)
		{
			final double imgHeight = backgroundImage.getHeight();

			// A zero-height image gives ratio 0, which avoids dividing by zero below.
			final double ratioWidthPerHeight = imgHeight == 0 ? 0D : backgroundImage.getWidth() / imgHeight;

			final double widthForMaxHeight = height * ratioWidthPerHeight;

			//fit into max size
			if (widthForMaxHeight < width)
				size.put(widthForMaxHeight, height);
			else
				size.put(width, ratioWidthPerHeight == 0 ? 0 : width / ratioWidthPerHeight);

			//center
			g.translate((width - size.X) * .5, (height - size.Y) * .5);

			//draw bkg
			g.drawImage(backgroundImage, 0, 0, (int) size.X, (int) size.Y, null);

			//draw border
			g.setColor(Color.DARK_GRAY);
			// Minus 1 keeps the right and bottom edges inside the image.
			g.drawRect(0, 0, (int)size.X - 1, (int)size.Y - 1);
		}
		else
			//no bkg: max size is the size of the component
			size.put(width, height);

		//draw template
		if (currentTemplate != null)
			//render template
			currentTemplate.drawWatermarks(g, size, false);

		//draw controls for selected layer
		if (currentLayer != null)
			currentLayer.renderControls(g, size);
	}
}
