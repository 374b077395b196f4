package com.bellavio.watermarker.ui;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.awt.MiscImg;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.helpers.ui.awt.UnexpandingPanel;
import com.bellavio.watermarker.ResizablePreviewImage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows one image scaled to fit while keeping its aspect ratio, centred, with a progress bar while
 * loading.
 */
public class ImagePreview extends JPanel implements IDisposable
{
	//internals
	private static final long serialVersionUID = 1L;

	private final ResizablePreviewImage previewImage = new ResizablePreviewImage();

	/**
	 * 0x0 never equals a measured size (at least 1x1), so it forces the next recalculation.
	 */
	private final Dimension lastSize = new Dimension(0, 0);
	private final Point currentOffset = new Point();

	//task for loading
	private VTask taskLoad;
	//loading indicator
	private final JProgressBar progressBar = new JProgressBar();

	public ImagePreview()
	{
		super(new BorderLayout());

		//something fairly arbitrary natural
		MiscAWT.setSize(this, new Dimension(200, 200));

		//create loading bar
		progressBar.setIndeterminate(true);
		add(new UnexpandingPanel(progressBar,null, 30), BorderLayout.SOUTH);

		//border for styling.
		setBorder(BorderFactory.createLoweredBevelBorder());

		//loading indicator
		previewImage.Loading.bind(x -> checkProgressBar());

		checkProgressBar();
	}

	/**
	 *  load image
	 *  @param file image file.
	 *              "null" for no image
	 */
	public void loadImage(final File file)
	{
		// Cancel first so an older load cannot replace the newer image.
		cancelLoad();

		if(file == null)
			previewImage.setImageFlushOld(null);
		else
		{
			taskLoad = Async.runAsyncWrap(() -> MiscImg.loadImage(file))
					.awaitAndContinue(result ->
					{
						taskLoad = null;

						//forcibly recalculate size with margin
						lastSize.setSize(0, 0);

						//loaded image
						previewImage.setImageFlushOld(result.Value);

						checkResize();
						checkProgressBar();
					});
		}

		checkProgressBar();
	}

	//cancel image loading operation
	private void cancelLoad()
	{
		if(taskLoad != null)
		{
			taskLoad.cancel();
			taskLoad = null;
			checkProgressBar();
		}
	}

	private void checkProgressBar()
	{
		// Shown while the file is being read or the preview is still preparing.
		progressBar.setVisible(taskLoad != null || previewImage.Loading.get());
		repaint();
	}

	private void checkResize()
	{
		//get image.
		//if that's null: abort.
		final BufferedImage image = previewImage.getImage();
		if(image == null)
			return;

		//current size, at least 1x1
		final int currentWidth = Math.max(1, getWidth());
		final int currentHeight = Math.max(1, getHeight());

		//if size has changed: recalculate
		if(	currentWidth != lastSize.getWidth() ||
			currentHeight != lastSize.getHeight())
		{
			//store new size
			lastSize.setSize(currentWidth, currentHeight);

			//size of the scaled preview
			final double previewWidth, previewHeight;

			//compute 'true' max width and height for the drawer
			//to draw to.
			{
				//width/height of the image
				final double
						imgWidth  = image.getWidth(),
						imgHeight = image.getHeight();

				//width to height ratio
				final double
						imgWPh = imgWidth / imgHeight;

				//we will calculate the required width and height to saturate
				//our window perfectly and after that decide which one is the bigger one.
				//the element with the smaller values will clamp out.
				final double widthForMaxHeight = currentHeight * imgWPh;

				// Example: a 400x300 panel and an 800x400 image give ratio 2. The width for full
				// height is 600, which is too wide, so the preview is 400x200 with offset (0, 50).
				if (widthForMaxHeight < currentWidth)
				{
					previewWidth = widthForMaxHeight;
					previewHeight = currentHeight;
				}
				else
				{
					previewWidth = currentWidth;
					previewHeight = currentWidth / imgWPh;
				}
			}

			//calculate border
			currentOffset.setLocation(
					(currentWidth - previewWidth) * 0.5,
					(currentHeight - previewHeight) * 0.5);
		}
	}

	@Override
	protected void paintComponent(final Graphics g)
	{
		//clear background
		g.setColor(getBackground());

		//current size
		final int currentWidth = this.getWidth();
		final int currentHeight = this.getHeight();

		g.fillRect(0, 0, currentWidth, currentHeight);

		//check for resize
		checkResize();

		//draw image
		g.translate(currentOffset.x, currentOffset.y);
		// The drawing area is the panel minus the offset on each side, i.e. the preview size
		// rounded to whole pixels by Point.
		previewImage.draw(g, currentWidth - currentOffset.x * 2, currentHeight - currentOffset.y * 2);
		// Undo the translation so later painting is not shifted.
		g.translate(- currentOffset.x, - currentOffset.y);
	}

	@Override
	public void dispose()
	{
		previewImage.dispose();
		cancelLoad();
	}
}
