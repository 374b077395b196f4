package com.bellavio.helpers.ui.awt;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Holds one component and caps its preferred width and height; null leaves a side uncapped.
 */
public class UnexpandingPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	//ATTRIBUTES
	private final Integer	maxWidth;
	private final Integer	maxHeight;

	//CONSTRUCTORS
	public UnexpandingPanel(JComponent component, Integer maxWidth, Integer maxHeight)
	{
		super(new BorderLayout());
		this.setOpaque(false);
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.add(component, BorderLayout.CENTER);
	}

	//HELPER METHODS
	@Override
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		if(this.maxWidth != null)
			size.width = Math.min(size.width, this.maxWidth);
		if(this.maxHeight != null)
			size.height = Math.min(size.height, this.maxHeight);
		return size;
	}
}
