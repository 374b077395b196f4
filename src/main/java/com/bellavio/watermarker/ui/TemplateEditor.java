/*
 * Builds the Swing editor for watermark templates and their layers: a template list with name,
 * resize and JPEG quality controls on the left, a live preview in the center, and a layer list
 * with a name field and numeric slider/text controllers on the right. Selecting a template runs
 * setTemplate, which refills the layer model and selects its first layer; that selection runs
 * setLayer and every controller binding. Each editor pairs with a MutableBool guard so that text
 * set from a selection is not written back into the model. Images arrive by drag and drop, paste
 * or addFilesAsync, and a template or layer is created first when none is selected. Edits mark the
 * data model dirty.
 */
package com.bellavio.watermarker.ui;

import com.bellavio.helpers.FailableResult;
import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.awt.MiscImg;
import com.bellavio.helpers.binding.Observable;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.helpers.ui.awt.UnexpandingPanel;
import com.bellavio.watermarker.Layer;
import com.bellavio.watermarker.Template;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class TemplateEditor extends JPanel implements IDisposable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Sliders run from 0 to this value, standing for 0.0 to 1.0; a slider at 250 means 0.25.
	 */
	private static final int SLIDER_RESOLUTION = 1000;
	private static final Color COLOR_VALID_INPUT = Color.DARK_GRAY;
	private static final Color COLOR_INVALID_INPUT = Color.RED.darker().darker();
	/**
	 * Shown in the quality field as a percentage, so 0.75 appears as 75.
	 */
	private static final float DEFAULT_QUALITY = 0.75f;

	private final UI Ui;
	private final EditableList<Template> listTemplates;
	private final EditableList<Layer> listLayers;
	private final TemplatePreview preview;
	private final LayerListModel listModelLayers;

	/**
	 * The same observable as listTemplates.SelectedElement (assigned in the constructor), so
	 * reading it gives the selected template.
	 */
	public final Observable<Template> CurrentTemplate;
	/**
	 * Written only by setLayer, which runs on layer list selection; null when no layer is
	 * selected.
	 */
	private Layer currentLayer;

	public TemplateEditor(UI ui)
	{
		super(new BorderLayout());
		this.Ui = ui;
		this.setOpaque(false);
		this.setBorder(new EmptyBorder(5, 5, 5, 5));

		final JPanel panelTemplates = new JPanel(new BorderLayout());
		{
			panelTemplates.setOpaque(false);
			// The add callback creates and selects a new template, remove drops it from the data
			// model, and swap exchanges two entries in that same model.
			this.listTemplates = new EditableList<Template>(ui.Localizer, ui.DataModel.Templates, x -> "[" + x.Name.get() + "]", this::addNewTemplate, template -> Ui.DataModel.Templates.removeElement(template), (index1, index2) -> swap(index1, index2, ui.DataModel.Templates));
			// Ctrl+V-style paste in either list ends up in onPaste.
			listTemplates.OnPasteHack = this::onPaste;
			this.CurrentTemplate = listTemplates.SelectedElement;

			panelTemplates.add(this.listTemplates, BorderLayout.CENTER);

			final JPanel panelTemplate = new JPanel(new GridBagLayout());
			panelTemplate.setOpaque(false);
			panelTemplates.add(panelTemplate, BorderLayout.SOUTH);

			final GridBagConstraints gbc = new GridBagConstraints();
			gbc.weightx = 1.0;

			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.LINE_START;

			addSeparator(panelTemplate, gbc);

			{
				final JLabel labelTemplateName = new JLabel();
				ui.Localizer.bind("#Label_TemplateName", labelTemplateName::setText);

				gbc.gridx = 0;
				gbc.gridwidth = 1;
				gbc.weightx = 0.0;
				panelTemplate.add(labelTemplateName, gbc);

				final JTextField textField = new JTextField();

				// Set while the selection binding writes the name into the field, so the document
				// listener below does not rename the template with its own name.
				final MutableBool updating = new MutableBool(false);
				this.listTemplates.SelectedElement.bind(template ->
				{
					textField.setEnabled(template != null);
					if(template != null)
					{
						updating.Value = true;
						textField.setText(template.Name.get());
						updating.Value = false;
					}
				});

				MiscAWT.bind(textField.getDocument(), () ->
				{
					final Template currentTemplate = this.CurrentTemplate.get();
					if(currentTemplate != null && !updating.Value)
					{
						currentTemplate.setName(textField.getText().trim());
					}
				});

				gbc.weightx = 1.0;
				gbc.gridx++;
				gbc.gridwidth = 1;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				panelTemplate.add(textField, gbc);
			}

			gbc.fill = GridBagConstraints.NONE;
			gbc.gridwidth = 2;

			gbc.gridy++;

			addSeparator(panelTemplate, gbc);

			// Shared by the resize check box and both size fields, raised while a selection fills
			// them in.
			final MutableBool settingValue = new MutableBool(false);

			final JTextField textFieldMaxWidth = new JTextField(5);
			final JTextField textFieldMaxHeight = new JTextField(5);

			final JCheckBox checkBoxResize = new JCheckBox();
			checkBoxResize.setOpaque(false);
			ui.Localizer.bind("#Label_TemplateResize", checkBoxResize::setText);

			// The size fields are editable only when a template is selected and resizing is
			// checked.
			final Runnable inputChecker = () ->
			{
				final boolean enabled = this.listTemplates.SelectedElement.get() != null && checkBoxResize.isSelected();

				textFieldMaxWidth.setEnabled(enabled);
				textFieldMaxHeight.setEnabled(enabled);
			};

			this.listTemplates.SelectedElement.bind(template ->
			{
				settingValue.Value = true;
				final boolean enabled = template != null;

				checkBoxResize.setEnabled(enabled);

				if(enabled)
				{
					checkBoxResize.setSelected(template.Resize);
					textFieldMaxWidth.setText("" + template.MaximumSize.width);
					textFieldMaxHeight.setText("" + template.MaximumSize.height);
				}

				inputChecker.run();
				settingValue.Value = false;
			});

			checkBoxResize.addActionListener(evt ->
			{
				final Template currentTemplate = this.CurrentTemplate.get();

				if(!settingValue.Value && currentTemplate != null)
				{
					currentTemplate.Resize = checkBoxResize.isSelected();

					Ui.DataModel.setDirty();

					inputChecker.run();
				}
			});

			panelTemplate.add(checkBoxResize, gbc);

			gbc.gridy++;

			{
				final JPanel panelResizeMax = new JPanel(new GridBagLayout());
				panelResizeMax.setOpaque(false);
				panelTemplate.add(panelResizeMax, gbc);

				gbc.gridy++;

				final JLabel labelMax = new JLabel();
				ui.Localizer.bind("#Label_TemplateResizeMax", labelMax::setText);

				final GridBagConstraints gbcMax = new GridBagConstraints();
				gbcMax.weightx = 0.0;

				gbcMax.gridx = 0;
				gbcMax.gridy = 0;
				gbcMax.anchor = GridBagConstraints.LINE_START;
				panelResizeMax.add(labelMax, gbcMax);

				final Runnable setSize = () ->
				{
					final Template template = this.CurrentTemplate.get();

					if(!settingValue.Value && template != null)
					{
						// Each axis is read from its own field, with the template's current size
						// for that axis passed as the second argument.
						template.MaximumSize.setSize(Misc.getAsInt(textFieldMaxWidth.getText(), template.MaximumSize.width),
													 Misc.getAsInt(textFieldMaxHeight.getText(), template.MaximumSize.height));
						Ui.DataModel.setDirty();
					}
				};

				// Both fields drive the same runnable, so editing either one rewrites both
				// dimensions.
				MiscAWT.bind(textFieldMaxWidth.getDocument(), setSize);
				MiscAWT.bind(textFieldMaxHeight.getDocument(), setSize);
				textFieldMaxWidth.setHorizontalAlignment(SwingConstants.CENTER);

				gbcMax.fill = GridBagConstraints.HORIZONTAL;
				gbcMax.weightx = 1.0;
				gbcMax.gridx++;
				panelResizeMax.add(textFieldMaxWidth, gbcMax);

				gbcMax.fill = GridBagConstraints.NONE;
				gbcMax.weightx = 0.0;
				gbcMax.gridx++;
				panelResizeMax.add(new JLabel(" x "), gbcMax);

				textFieldMaxHeight.setHorizontalAlignment(SwingConstants.CENTER);

				gbcMax.fill = GridBagConstraints.HORIZONTAL;
				gbcMax.weightx = 1.0;
				gbcMax.gridx++;
				panelResizeMax.add(textFieldMaxHeight, gbcMax);
			}

			final MutableBool settingQuality = new MutableBool(false);

			final JTextField textFieldQuality = new JTextField(5);

			final JCheckBox checkBoxQuality = new JCheckBox();
			checkBoxQuality.setOpaque(false);
			ui.Localizer.bind("#Label_JPEGQuality", checkBoxQuality::setText);

			// The field holds a percentage, so "80" is stored as 0.8; an unchecked box stores
			// null, and DEFAULT_QUALITY * 100 is passed as the second argument to the parse.
			final Runnable setQuality = () ->
			{
				final Template template = this.CurrentTemplate.get();

				if(!settingQuality.Value && template != null)
				{
					template.setJPEGQuality(checkBoxQuality.isSelected() ? Misc.getAsFloat(textFieldQuality.getText(), DEFAULT_QUALITY * 100.0f) / 100.0f : null);
					Ui.DataModel.setDirty();
				}
			};

			// Whole percentages drop the decimal part: 0.75 gives 75.0, shown as "75", while 0.125
			// gives 12.5, shown as "12.5"; a null quality empties the field.
			final Consumer<Template> setQualityText = (Template template) ->
			{
				String text = "";
				if(template.getJPEGQuality() != null)
				{
					final float value = template.getJPEGQuality() * 100.0f;
					if((int)value == value)
					{
						text = "" + (int)value;
					}
					else
					{
						text = "" + value;
					}
				}

				textFieldQuality.setText(text);
			};

			// When the field is enabled and a quality is stored, the field's value is written back
			// and then re-rendered in canonical form. During selection, settingQuality is raised,
			// so only the text refresh happens.
			final Runnable qualityInputChecker = () ->
			{
				final boolean enabled = this.listTemplates.SelectedElement.get() != null && checkBoxQuality.isSelected();

				textFieldQuality.setEnabled(enabled);

				final Template currentTemplate = this.CurrentTemplate.get();
				if(enabled && currentTemplate != null && currentTemplate.getJPEGQuality() != null)
				{
					setQuality.run();
					setQualityText.accept(currentTemplate);
				}
			};

			this.listTemplates.SelectedElement.bind(template ->
			{
				settingQuality.Value = true;
				final boolean enabled = template != null;

				checkBoxQuality.setEnabled(enabled);

				if(enabled)
				{
					checkBoxQuality.setSelected(template.getJPEGQuality() != null);

					setQualityText.accept(template);
				}

				qualityInputChecker.run();
				settingQuality.Value = false;
			});

			checkBoxQuality.addActionListener(evt ->
			{
				final Template currentTemplate = this.CurrentTemplate.get();

				if(!settingQuality.Value && currentTemplate != null)
				{
					// Yields the default quality only when the box is now checked and no quality
					// is stored yet; every other case stores null.
					currentTemplate.setJPEGQuality(checkBoxQuality.isSelected() && currentTemplate.getJPEGQuality() == null ? Float.valueOf(DEFAULT_QUALITY) : null);

					Ui.DataModel.setDirty();

					qualityInputChecker.run();
				}
			});

			panelTemplate.add(checkBoxQuality, gbc);

			gbc.gridy++;

			{
				final JPanel panel = new JPanel(new GridBagLayout());
				panel.setOpaque(false);
				panelTemplate.add(panel, gbc);
				gbc.gridy++;

				final GridBagConstraints gbcQuality = new GridBagConstraints();
				gbcQuality.weightx = 0.0;

				gbcQuality.gridx = 0;
				gbcQuality.gridy = 0;
				gbcQuality.anchor = GridBagConstraints.LINE_START;

				// Typing in the quality field goes through setQuality, which the settingQuality
				// flag blocks while a selection fills the field.
				MiscAWT.bind(textFieldQuality.getDocument(), setQuality);
				textFieldQuality.setHorizontalAlignment(SwingConstants.CENTER);

				gbcQuality.fill = GridBagConstraints.HORIZONTAL;
				gbcQuality.weightx = 0.0;
				panel.add(textFieldQuality, gbcQuality);

				gbcQuality.fill = GridBagConstraints.NONE;
				gbcQuality.weightx = 0.0;
				gbcQuality.gridx++;
				panel.add(new JLabel(" %"), gbcQuality);
			}
		}

		// Holds the layers of the selected template, refilled by refresh on every template change.
		this.listModelLayers = new LayerListModel();
		{
			final JPanel panelObjects = new JPanel(new BorderLayout(5, 5));
			panelObjects.setOpaque(false);

			final JLabel label = new JLabel("");
			ui.Localizer.bind("#Label_Layers", label::setText);
			panelObjects.add(label, BorderLayout.NORTH);

			// Rows read as "name (extension)". Removal needs a selected template, which holds
			// because the layer list is disabled without one. It deletes from the template first,
			// then from the model, whose removeElement override records the image file.
			this.listLayers = new EditableList<Layer>(ui.Localizer, this.listModelLayers, x -> x.Name + " (" + Misc.toLower(x.getExtension()) + ")", this::addNewLayer, object ->
			{
				this.CurrentTemplate.get().Objects.remove(object);
				this.listModelLayers.removeElement(object);
			}, this.listModelLayers::swap);
			this.listLayers.OnPasteHack = this::onPaste;

			panelObjects.add(this.listLayers, BorderLayout.CENTER);

			final JPanel panelPreview = new JPanel(new BorderLayout());
			panelPreview.setOpaque(false);
			panelPreview.setBorder(new EmptyBorder(0, 5, 0, 5));

			this.preview = new TemplatePreview();
			panelPreview.add(this.preview, BorderLayout.CENTER);

			final JPanel panelLayer = new JPanel(new GridBagLayout());
			panelLayer.setOpaque(false);
			panelObjects.add(panelLayer, BorderLayout.SOUTH);

			this.listLayers.SelectedElement.bind(this::setLayer);

			final GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridy = 0;

			gbc.weightx = 1.0;
			gbc.anchor = GridBagConstraints.LINE_START;

			addSeparator(panelLayer, gbc);

			{
				final JPanel panelLayerName = new JPanel(new BorderLayout());
				panelLayerName.setOpaque(false);

				final JLabel labelLayerName = new JLabel();
				ui.Localizer.bind("#Label_LayerName", labelLayerName::setText);

				panelLayerName.add(labelLayerName, BorderLayout.LINE_START);

				final JTextField layerNameField = new JTextField();

				// Same guard as for the template name: stops selection-driven text from being
				// written back as a rename.
				final MutableBool updatingLayerName = new MutableBool(false);
				this.listLayers.SelectedElement.bind(layer ->
				{
					layerNameField.setEnabled(layer != null);
					if(layer != null)
					{
						updatingLayerName.Value = true;
						layerNameField.setText(layer.Name);
						updatingLayerName.Value = false;
					}
				});

				MiscAWT.bind(layerNameField.getDocument(), () ->
				{
					if(this.currentLayer != null && !updatingLayerName.Value)
					{
						this.currentLayer.Name = layerNameField.getText().trim();
						// Fires a row change so the list shows the new name right away.
						this.listModelLayers.update(this.currentLayer);
						ui.DataModel.setDirty();
					}
				});

				panelLayerName.add(layerNameField, BorderLayout.CENTER);

				gbc.gridx = 0;
				gbc.gridwidth = 2;
				panelLayer.add(panelLayerName, gbc);
			}
			gbc.gridy++;

			addSeparator(panelLayer, gbc);

			// Each controller takes two grid rows, a label row and a text-field-plus-slider row,
			// and advances gbc.gridy by two.
			addController(panelLayer, gbc, "PosX", l -> l.Position.X, (l, v) -> l.Position.X = v);
			addController(panelLayer, gbc, "PosY", l -> l.Position.Y, (l, v) -> l.Position.Y = v);

			addSeparator(panelLayer, gbc);

			addController(panelLayer, gbc, "ScaleX", l -> l.Scale.X, (l, v) -> l.Scale.X = v);
			addController(panelLayer, gbc, "ScaleY", l -> l.Scale.Y, (l, v) -> l.Scale.Y = v);

			addSeparator(panelLayer, gbc);

			addController(panelLayer, gbc, "PivotX", l -> l.Pivot.X, (l, v) -> l.Pivot.X = v);
			addController(panelLayer, gbc, "PivotY", l -> l.Pivot.Y, (l, v) -> l.Pivot.Y = v);

			addSeparator(panelLayer, gbc);

			addController(panelLayer, gbc, "Fill", l -> l.Fill, (l, v) -> l.Fill = v);
			addController(panelLayer, gbc, "Rotation", l -> l.Rotation, (l, v) -> l.Rotation = v);

			// Opacity is stored as a float, so the double from the controller is narrowed.
			addController(panelLayer, gbc, "Opacity", l -> l.Opacity, (l, v) -> l.Opacity = (float)v);

			// Both side columns are wrapped to a width of 200 so the preview takes the remaining
			// space.
			this.add(new UnexpandingPanel(panelTemplates, 200, null), BorderLayout.LINE_START);
			this.add(panelPreview, BorderLayout.CENTER);
			this.add(new UnexpandingPanel(panelObjects, 200, null), BorderLayout.LINE_END);
		}

		// Bound after both lists exist, because setTemplate refreshes the layer model and selects
		// in the layer list.
		this.listTemplates.SelectedElement.bind(this::setTemplate);
		ui.DataModel.CurrentImage.bind(this.preview::setBackgroundImage);

		// Once loading finishes, the default template is selected; without one, the first template
		// if any exist, otherwise null.
		ui.DataModel.waitForLoadedAsync().await(() ->
		{
			final Template template = ui.DataModel.DefaultTemplate.get();
			this.listTemplates.select(template == null && ui.DataModel.Templates.size() > 0 ? ui.DataModel.Templates.firstElement() : template);
		});

		// Accepts drops that carry a file list or an image and rejects anything else.
		new DropTarget(this, new DropTargetAdapter()
		{
			@Override
			public void drop(DropTargetDropEvent dtde)
			{
				final boolean flvFileList = dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
				final boolean flvImage = dtde.isDataFlavorSupported(DataFlavor.imageFlavor);

				if(!flvFileList && !flvImage)
				{
					dtde.rejectDrop();
				}
				else
				{
					dtde.acceptDrop(dtde.getDropAction());
					try
					{
						if (flvFileList)
						{
							final List<File> files = (List<File>)dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
							// The drop completes only when the async load ends, and it reports
							// true only if every file loaded and was applied.
							TemplateEditor.this.addFilesAsync(files).await(dtde::dropComplete);
						}
						else
						{
							// A single image is applied synchronously to the selected layer,
							// creating a template and layer if needed.
							TemplateEditor.this.addImage((Image)dtde.getTransferable().getTransferData(DataFlavor.imageFlavor));
							dtde.dropComplete(true);
						}

					}
					catch (final UnsupportedFlavorException | IOException e)
					{
						dtde.dropComplete(false);
						TemplateEditor.this.Ui.DataModel.addException(e);
					}
				}
			}
		});
	}

	/**
	 * Tries the clipboard as an image first and returns once one is added; otherwise it tries a
	 * file list. A missing flavor or clipboard access errors are ignored silently, and anything
	 * else is reported to the data model.
	 */
	public void onPaste()
	{
		try
		{
			final Toolkit toolkit = this.getToolkit();
			final Clipboard clipboard = toolkit.getSystemClipboard();

			//Try to paste an image:
			try
			{
				final Image pastedImage = (Image)clipboard.getData(DataFlavor.imageFlavor);
				if(pastedImage != null)
				{
					addImage(pastedImage);
					return;
				}
			}
			catch(final UnsupportedFlavorException | IOException | IllegalStateException ex)
			{
				/*nop*/
			}

			//Try to paste a file:
			try
			{
				//The list of files:
				final List<File> pastedFiles = (List<File>)clipboard.getData(DataFlavor.javaFileListFlavor);
				if(pastedFiles != null)
				{
					// The returned task is not awaited; failures inside it are reported per file
					// by addFilesAsync.
					addFilesAsync(pastedFiles);
				}
			}
			catch(final UnsupportedFlavorException | IOException | IllegalStateException ex)
			{
				/*nop*/
			}
		}
		catch(final Exception ex)
		{
			this.Ui.DataModel.addException(ex);
		}
	}

	/**
	 * Adds 5 pixels above and below each separator.
	 */
	private static final Insets SEPARATOR_INSETS = new Insets(5, 0, 5, 0);

	/**
	 * Puts a full-width separator on the current row and advances gridy. Only insets are restored
	 * afterwards, so callers keep gridx 0, gridwidth 2 and horizontal fill.
	 */
	private static void addSeparator(final JPanel panel, final GridBagConstraints gbc)
	{
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;

		final Insets insets = gbc.insets;
		gbc.insets = SEPARATOR_INSETS;

		panel.add(new JSeparator(), gbc);
		gbc.gridy++;

		gbc.insets = insets;
	}

	/**
	 * Up to four decimals, rounded toward positive infinity: 0.12341 becomes "0.1235" and -0.12349
	 * becomes "-0.1234". Formatting uses the default locale's decimal separator, which is why
	 * input parsing also accepts a comma.
	 */
	private static final DecimalFormat FormatDoubles;
	static
	{
		FormatDoubles = new DecimalFormat("#.####");
		FormatDoubles.setRoundingMode(RoundingMode.CEILING);
	}

	/**
	 * Adds a labeled text field and a 0..1 slider that edit one double of the selected layer
	 * through get and set. Both widgets, and the layer, stay in sync via the shared changing flag.
	 */
	private void addController(final JPanel panel, final GridBagConstraints gbc, final String name, final DoubleGet get, final DoubleSet set)
	{
		// Raised while one widget updates the other, so the second widget's listener returns early
		// and does not echo the value back.
		final MutableBool changing = new MutableBool(false);

		final JLabel label = new JLabel();
		this.Ui.Localizer.bind("#Ctrl_" + name, label::setText);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridwidth = 2;

		panel.add(label, gbc);
		gbc.gridy++;

		final JTextField textField = new JTextField(5);
		// Pins the minimum width so the grid layout cannot collapse the field when space is tight.
		textField.setMinimumSize(textField.getPreferredSize());
		textField.setForeground(COLOR_VALID_INPUT);
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		gbc.gridwidth = 1;

		panel.add(textField, gbc);

		gbc.weightx = 1.0;

		final JSlider slider = new JSlider(0, SLIDER_RESOLUTION);
		slider.setOpaque(false);

		slider.setPaintTicks(true);
		slider.setMajorTickSpacing(SLIDER_RESOLUTION / 10);
		slider.setMinorTickSpacing(SLIDER_RESOLUTION / 20);

		gbc.gridx++;
		panel.add(slider, gbc);

		gbc.gridy++;

		// Writes into the selected layer and marks the data model dirty; with no layer, the value
		// is dropped.
		final DoubleConsumer setValue = value ->
		{
			if(this.currentLayer != null)
			{
				this.Ui.DataModel.setDirty();
				set.set(this.currentLayer, value);
			}
		};

		// Out-of-range values disable the slider and pin it to an end: 1.5 puts it at 1000 and
		// -0.2 at 0. Such values can then be edited only in the text field.
		final DoubleConsumer setSliderValue = value ->
		{
			if(value < 0.0)
			{
				slider.setEnabled(false);
				slider.setValue(0);
			}
			else if(value > 1.0)
			{
				slider.setEnabled(false);
				slider.setValue(SLIDER_RESOLUTION);
			}
			else
			{
				slider.setEnabled(this.currentLayer != null);
				slider.setValue((int)Math.round(value * SLIDER_RESOLUTION));
			}
		};

		final DoubleConsumer setTextFieldValue = value ->
		{
			textField.setText(FormatDoubles.format(value));
			textField.setForeground(COLOR_VALID_INPUT);
		};

		// Parses the text, then retries with commas as dots, so "0,5" gives 0.5. Unparsable text
		// turns red and leaves the layer unchanged.
		MiscAWT.bind(textField.getDocument(), () ->
		{
			if(changing.Value)
			{
				return;
			}

			changing.Value = true;

			final String text = textField.getText();
			double value;
			try
			{
				value = Double.parseDouble(text);
			}
			catch(final NumberFormatException ex)
			{
				try
				{
					value = Double.parseDouble(text.replace(',', '.'));
				}
				catch(final NumberFormatException ex2)
				{
					textField.setForeground(COLOR_INVALID_INPUT);
					changing.Value = false;
					return;
				}
			}

			textField.setForeground(COLOR_VALID_INPUT);

			setValue.accept(value);
			// Runs while changing is still raised, so the slider's change listener ignores this
			// programmatic move.
			setSliderValue.accept(value);
			changing.Value = false;

			this.preview.repaint();
		});

		slider.addChangeListener(evt ->
		{
			if(changing.Value)
			{
				return;
			}

			changing.Value = true;

			// Converts the slider position to a fraction, for example 375 to 0.375.
			final double value = slider.getValue() / (double)SLIDER_RESOLUTION;

			setValue.accept(value);
			setTextFieldValue.accept(value);

			changing.Value = false;

			this.preview.repaint();
		});

		// On selection, the layer's value fills both widgets under the guard. The slider is
		// enabled here, but setSliderValue disables it again for values outside 0..1.
		this.listLayers.SelectedElement.bind(x ->
		{
			if(x == null)
			{
				textField.setEnabled(false);
				slider.setEnabled(false);
			}
			else
			{
				textField.setEnabled(true);
				slider.setEnabled(true);

				final double value = get.get(x);

				changing.Value = true;
				setSliderValue.accept(value);
				setTextFieldValue.accept(value);
				changing.Value = false;
			}
		});
	}

	@FunctionalInterface
	private interface DoubleGet
	{
		double get(Layer layer);
	}

	@FunctionalInterface
	private interface DoubleSet
	{
		void set(Layer layer, double value);
	}

	private void addNewTemplate()
	{
		// A random suffix keeps new template names apart without scanning existing ones.
		final Template newTemplate = new Template(this.Ui.DataModel, "new template_" + Misc.getRandomInt(Integer.MAX_VALUE));
		this.Ui.DataModel.Templates.addElement(newTemplate);
		this.listTemplates.select(newTemplate);
		this.repaint();
	}

	/**
	 * Needs a selected template; the name counts its existing layers, so a template with two
	 * layers gets "Layer2".
	 */
	private Layer addNewLayer()
	{
		return addNewLayer(this.CurrentTemplate.get(), "Layer" + this.CurrentTemplate.get().Objects.size());
	}

	private Layer addNewLayer(final Template template, final String name)
	{
		final Layer layer = new Layer(template, name);

		template.Objects.add(layer);

		// The visible model mirrors only the selected template, so layers added to another
		// template are not listed.
		if(template == this.CurrentTemplate.get())
		{
			this.listModelLayers.addElement(layer);
			this.listLayers.select(layer);
		}

		template.DataModel.setDirty();

		this.repaint();
		return layer;
	}

	public void selectTemplate(final Template template)
	{
		this.listTemplates.select(template);
	}

	/**
	 * Enables the layer list only with a template, rebuilds its rows, then selects the first layer
	 * or null, which in turn drives setLayer.
	 */
	private void setTemplate(final Template template)
	{
		this.listLayers.setEnabled(template != null);
		this.preview.setTemplate(template);
		this.listModelLayers.refresh();
		this.listLayers.select(template == null ? null : (template.Objects.size() > 0 ? template.Objects.get(0) : null));
		this.repaint();
	}

	private void setLayer(final Layer layer)
	{
		this.currentLayer = layer;
		this.preview.setLayer(layer);
		this.repaint();
	}

	@Override
	public void dispose()
	{
		this.listTemplates.dispose();
		this.listLayers.dispose();
		this.preview.dispose();
	}

	/**
	 * An empty list gives a task already holding false. Otherwise a template is created if none is
	 * selected. The first successfully loaded file replaces the image of the layer selected at
	 * call time, and each later file becomes a new layer named after the file. The task yields
	 * true only if every file loaded and applied.
	 */
	public Task<Boolean> addFilesAsync(final List<File> files)
	{
		if(!files.isEmpty())
		{
			if(this.CurrentTemplate.get() == null)
			{
				addNewTemplate();
			}
			final Template template = this.CurrentTemplate.get();
			final Layer firstLayer = this.currentLayer;

			final MutableBool allIsWell = new MutableBool(true);
			final MutableBool replaced = new MutableBool(false);
			return Async.forEach(files, Layer::loadImageAsync, result ->
			{
				// A failed load is reported and does not use up the replacement of the first layer.
				if(result.Exception != null)
				{
					this.Ui.DataModel.addException(result.Exception);
					allIsWell.Value = false;
				}
				else
				{
					// With layer L selected and files a.png then b.png, a.png goes into L and
					// b.png becomes a new layer "b". With no layer selected, every file gets a new
					// layer.
					Layer targetLayer = replaced.Value ? null : firstLayer;
					if(targetLayer == null)
					{
						targetLayer = addNewLayer(template, MiscIO.getWithoutExtension(result.Value.File));
					}

					replaced.Value = true;

					if(!setImage(targetLayer, result))
					{
						allIsWell.Value = false;
					}
				}
			}).awaitAndContinue(() -> allIsWell.Value);
		}
		return new Task<>(false);
	}

	/**
	 * Returns false after reporting a load exception; on success, it sets the image, marks the
	 * data model dirty and refreshes the row of the selected layer.
	 */
	private boolean setImage(final Layer layer, final FailableResult<Layer.LoadImageResult, IOException> result)
	{
		if(result.Exception != null)
		{
			this.Ui.DataModel.addException(result.Exception);
			return false;
		}

		this.Ui.DataModel.setDirty();
		layer.setImage(result.Value);
		this.listLayers.update(this.currentLayer);
		this.repaint();

		return true;
	}

	/**
	 * Ensures a template and a layer exist, then sets the prepared image on the selected layer. A
	 * layer created here is selected by addNewLayer before currentLayer is read.
	 */
	private void addImage(final Image image)
	{
		if(this.CurrentTemplate.get() == null)
		{
			addNewTemplate();
		}

		if(this.currentLayer == null)
		{
			addNewLayer();
		}
		this.Ui.DataModel.setDirty();
		this.currentLayer.setImage(MiscImg.prepareImage(image));
		this.listLayers.update(this.currentLayer);
	}

	/**
	 * Puts the indices in order before exchanging them, so (3, 1) is handled as (1, 3); equal
	 * indices leave the model unchanged.
	 */
	private static <T> void swap(int index1, int index2, final DefaultListModel<T> model)
	{
		if(index1 > index2)
		{
			final int tmp = index1;
			index1 = index2;
			index2 = tmp;
		}
		final T obj = model.get(index1);
		model.set(index1, model.get(index2));
		model.set(index2, obj);
	}

	/**
	 * Mirrors the selected template's Objects list. Every mutation here keeps both in the same
	 * order and marks the data model dirty.
	 */
	private class LayerListModel extends DefaultListModel<Layer>
	{
		private static final long serialVersionUID = 1L;

		public void refresh()
		{
			this.clear();
			final Template currentTemplate = TemplateEditor.this.CurrentTemplate.get();
			if(currentTemplate != null)
			{
				for(final Layer object : currentTemplate.Objects)
				{
					this.addElement(object);
				}
			}
		}

		public void update(final Layer layer)
		{
			final int index = this.indexOf(layer);
			this.fireContentsChanged(this, index, index);
		}

		public void swap(int index1, int index2)
		{
			// Swaps the template's list and this model at the same indices so row positions keep
			// matching layer order.
			Collections.swap(TemplateEditor.this.CurrentTemplate.get().Objects, index1, index2);
			TemplateEditor.swap(index1, index2, this);

			TemplateEditor.this.Ui.DataModel.setDirty();
			TemplateEditor.this.repaint();
		}

		@Override
		public boolean removeElement(final Object obj)
		{
			// Records the removed layer's image file in DeletedFiles, if it has one, before
			// dropping the row.
			final Layer layer = (Layer)obj;
			final File imageFile = layer.getImageFile();
			if(imageFile != null)
			{
				TemplateEditor.this.Ui.DataModel.DeletedFiles.add(imageFile);
			}
			TemplateEditor.this.Ui.DataModel.setDirty();
			return super.removeElement(obj);
		}
	}
}
