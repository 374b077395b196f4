package com.bellavio.watermarker.ui;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.binding.Command;
import com.bellavio.helpers.binding.Disposables;
import com.bellavio.helpers.binding.MyBoolObservable;
import com.bellavio.helpers.binding.MyObservable;
import com.bellavio.helpers.binding.Observable;
import com.bellavio.helpers.localizer.ILocalizer;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

/**
 * Swing panel that mirrors a ListModel and offers add, remove, move up/down and deselect buttons.
 * The underlying data is changed only through the callbacks.
 */
public class EditableList<T> extends JPanel implements IDisposable
{
	//internals
	private static final long serialVersionUID = 1L;

	private final Disposables disposables = new Disposables();

	/**
	 * Must swap the real data at both indices. The panel has already swapped its own mirror when
	 * this runs.
	 */
	@FunctionalInterface
	interface Swap
	{
		void swap(int index1, int index2);
	}

	//swap callback and function used to get string versions of the elements.
	private final Swap swap;
	private final Function<T, String> toString;

	/**
	 * Pairs an element with its cached display text. Elements are matched by reference, never by
	 * equals.
	 */
	private class ElementWrapper
	{
		private final T Element;
		private String string = "";

		ElementWrapper(final T element)
		{
			Element = element;
			updateString();
		}

		/**
		 * Returns true only when the text changed. A null result keeps the previous text, which
		 * starts as "".
		 */
		public boolean updateString()
		{
			final String newString = toString.apply(Element);

			if (newString == null || newString.equals(string))
				return false;

			string = newString;
			return true;
		}

		@Override
		public String toString()
		{
			return string;
		}
	}

	/**
	 * our list model injected into the ui list:
	 * wrap functionality of our observable list into its underlying array list.
	 */
	private class EditableListModel extends DefaultListModel<ElementWrapper>
	{
		//internals
		private static final long serialVersionUID = 1L;

		private final ListModel<T> listModel;

		/**
		 * Copies the current elements, then rebuilds on every later change of the source model
		 * until disposed.
		 */
		EditableListModel(final ListModel<T> listModel, final Disposables disposables)
		{
			this.listModel = Misc.notNull(listModel);

			//build the array with our starting values
			for (int i = 0; i < listModel.getSize(); ++i)
			{
				final T element = listModel.getElementAt(i);

				this.addElement(new ElementWrapper(element));
			}

			//bind the array to changes of the underlying native list model
			disposables.addDisposable(MiscAWT.bind(listModel, this::rebuild));
		}

		public void update(final ElementWrapper element)
		{
			//fire update of this element
			final int index = indexOf(element);
			// Fires an event only when the text actually changed.
			if (element.updateString())
				fireContentsChanged(this, index, index);
		}

		/**
		 * Makes the mirror match the source by reference. Removing B from [A,B,C] gives [A,C]: at
		 * index 1, B is dropped and C then matches. Inserting X into [A,B,C] at 1 drops B and C,
		 * then appends fresh wrappers for X, B and C.
		 */
		private void rebuild()
		{
			//skip while a swap is in progress
			if (swapping)
				return;

			//find new size
			final int sizeNew = listModel.getSize();

			//loop over [0, new size]-range.
			//add/remove/replace elements to match the models.
			//this will always just execute a add/remove op, if the elements have been shifted/removed/added
			for (int i = 0; i < sizeNew; ++i)
			{
				final T element = listModel.getElementAt(i);

				if (i < this.size())
				{
					final ElementWrapper current = this.getElementAt(i);

					if (current.Element == element)
					{
						//unchanged
						if (current.updateString())
							//string value updated: write
							this.set(i, current);
					}
					else
					{
						//region replace
						this.remove(i);
						// Re-check the same index against the entry that shifted into it.
						i--;
						//endregion
					}
				}
				else
				{
					//region add
					this.addElement(new ElementWrapper(element));
					//endregion
				}
			}

			//got the right range and right elements: remove the rest at the end.
			while (this.size() > sizeNew)
				this.remove(this.size() - 1);
		}

		//move the element at the given index one step down or up
		private void move(final boolean down, final int index)
		{
			// Down means towards the end of the list (index + 1).
			swap(index, index + (down ? 1 : -1));
		}

		private void swap(final int index1, final int index2)
		{
			// Moving the first entry up or the last one down throws here, so callers must check
			// the index first.
			if (index1 == index2 || index1 < 0 || index1 >= this.size() || index2 < 0 || index2 >= this.size())
				throw new IndexOutOfBoundsException(index1 + " | " + index2);

			final ElementWrapper tempObj = this.get(index1);
			this.set(index1, this.get(index2));
			this.set(index2, tempObj);

			//inform real list
			EditableList.this.swap.swap(index1, index2);
		}
	}

	private final EditableListModel listModel;

	private final JList<ElementWrapper> list;

	//buttons for manipulating the elements
	private final JButton buttonAdd, buttonRemove, buttonUp, buttonDown, buttonDeselect;

	//true if currently swapping an element (prevents updating)
	private boolean swapping = false;

	/**
	 * will be executed when ever ctrl+v is pressed in the list.
	 */
	public Runnable OnPasteHack;

	//selection
	private final MyObservable<T> selectedElement = new MyObservable<>(null);

	/**
	 * the currently selected element.
	 */
	public final Observable<T> SelectedElement = selectedElement.Getter;

	/**
	 *  create a list.
	 * @param translator translator to use for the tooltips.
	 * @param nativeListModel list containing the values to display.
	 * @param onAdd called when the user presses the add button
	 * @param onRemove called when an element is removed from the list. 1st parameter is the removed element.
	 * @param swap called when the user "swaps" two element with the "up" and "down" buttons.
	 *             First parameter: first element to swap
	 *             Second parameter: other element to swap
	 *             real data elements must be swapped in this method.
	 */
	public EditableList(final ILocalizer translator, final ListModel<T> nativeListModel, final Runnable onAdd, final Consumer<T> onRemove, final Swap swap)
	{
		// The default text uses the element's own toString, so elements must not be null.
		this(translator, nativeListModel, Object::toString, onAdd, onRemove, swap);
	}

	/**
	 *  create a list.
	 * @param translator translator to use for the tooltips.
	 * @param nativeListModel list containing the values to display.
	 * @param toString function to get the string representation of each element.
	 * @param onAdd called when the user presses the add button
	 * @param onRemove called when an element is removed from the list. 1st parameter is the removed element.
	 * @param swap called when the user "swaps" two element with the "up" and "down" buttons.
	 *             First parameter: first element to swap
	 *             Second parameter: other element to swap
	 *             real data elements must be swapped in this method.
	 */
	public EditableList(final ILocalizer translator, final ListModel<T> nativeListModel, final Function<T, String> toString, final Runnable onAdd, final Consumer<T> onRemove, final Swap swap)
	{
		//list in the center, buttons below
		super(new BorderLayout());
		setOpaque(false);

		this.toString = Misc.notNull(toString);
		this.swap = Misc.notNull(swap);

		Misc.notNull(onAdd);
		Misc.notNull(onRemove);

		//create the list box
		//wrapping it to automatically keep it updated
		this.listModel = new EditableListModel(nativeListModel, disposables);
		this.list = new JList<>(this.listModel);

		final MyBoolObservable entrySelected = new MyBoolObservable(false);
		final MyBoolObservable entryCanUp = new MyBoolObservable(false);
		final MyBoolObservable entryCanDown = new MyBoolObservable(false);

		// Enabled only while an entry is selected, so getSelectedValue is non-null when it runs.
		final Command deleteSelectedEntry = new Command(entrySelected.Getter, () -> onRemove.accept(this.list.getSelectedValue().Element));

		//no multiple selection
		this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		//register delete key and paste
		this.list.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(final KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_DELETE)
					deleteSelectedEntry.tryPerform();
				else if (OnPasteHack != null && e.getKeyCode() == KeyEvent.VK_V && MiscAWT.isCtrlDown(e))
					OnPasteHack.run();
			}
		});

		//register selection listener
		this.list.addListSelectionListener(evt ->
		{
			// Selection changes during a swap are ignored. Move restores the selection itself
			// afterwards.
			if (swapping)
				return;

			//get current element and selection
			final ElementWrapper e = this.list.getSelectedValue();
			final boolean notNull = e != null;
			final int index = this.list.getSelectedIndex();

			//update observable
			entrySelected.set(notNull);
			// Index 0 cannot move up and the last index cannot move down.
			entryCanUp.set(index > 0);
			entryCanDown.set(index < this.listModel.size() - 1);

			selectedElement.set(notNull ? e.Element : null);
		});

		//cover list with scoll bar
		final JScrollPane lScroll = new JScrollPane(this.list);
		lScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		lScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		lScroll.setBorder(BorderFactory.createLoweredBevelBorder());
		add(lScroll, BorderLayout.CENTER);

		//create panel of buttons under the list
		final JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		bottom.setOpaque(false);
		add(bottom, BorderLayout.SOUTH);

		//button height
		final int size = 20;

		//create buttons

		//add
		buttonAdd = new JButton("+");
		buttonAdd.setMargin(new Insets(0, 0, 0, 0));
		buttonAdd.setPreferredSize(new Dimension(30, size));
		buttonAdd.setOpaque(false);
		buttonAdd.setForeground(Color.GREEN.darker().darker());
		buttonAdd.addActionListener(evt -> onAdd.run());
		disposables.addDisposable(translator.bind("#List_Add_TT", buttonAdd::setToolTipText));
		bottom.add(buttonAdd);

		//remove
		buttonRemove = new JButton("-");
		buttonRemove.setMargin(new Insets(0, 0, 0, 0));
		buttonRemove.setPreferredSize(new Dimension(30, size));
		buttonRemove.setOpaque(false);
		buttonRemove.setForeground(Color.RED);
		disposables.addDisposable(translator.bind("#List_Remove_TT", buttonRemove::setToolTipText));
		MiscAWT.bindCommand(buttonRemove, deleteSelectedEntry);
		bottom.add(buttonRemove);

		//up
		buttonUp = new JButton("^");
		buttonUp.setMargin(new Insets(0, 0, 0, 0));
		buttonUp.setPreferredSize(new Dimension(30, size));
		buttonUp.setOpaque(false);
		disposables.addDisposable(translator.bind("#List_Up_TT", buttonUp::setToolTipText));
		MiscAWT.bindCommand(buttonUp, new Command(entryCanUp.Getter, () -> move(false)));
		bottom.add(buttonUp);

		//down
		buttonDown = new JButton("v");
		buttonDown.setMargin(new Insets(0, 0, 0, 0));
		buttonDown.setPreferredSize(new Dimension(30, size));
		buttonDown.setOpaque(false);
		disposables.addDisposable(translator.bind("#List_Down_TT", buttonDown::setToolTipText));
		MiscAWT.bindCommand(buttonDown, new Command(entryCanDown.Getter, () -> move(true)));
		bottom.add(buttonDown);

		//deselect
		buttonDeselect = new JButton("x");
		buttonDeselect.setForeground(Color.ORANGE.darker().darker());
		buttonDeselect.setMargin(new Insets(0, 0, 0, 0));
		buttonDeselect.setPreferredSize(new Dimension(30, size));
		buttonDeselect.setOpaque(false);
		disposables.addDisposable(translator.bind("#List_Deselect_TT", buttonDeselect::setToolTipText));
		// An empty index array clears the selection, which also clears SelectedElement.
		buttonDeselect.addActionListener(evt -> this.list.setSelectedIndices(Misc.EMPTYINTS));
		bottom.add(buttonDeselect);

		//update visibility of buttons
		deleteSelectedEntry.bind(x ->
		{
			buttonRemove.setVisible(x);
			buttonUp.setVisible(x);
			buttonDown.setVisible(x);
			buttonDeselect.setVisible(x);
		});
	}

	//move an element
	private void move(final boolean down)
	{
		//suppress updates while swapping
		this.swapping = true;

		//get object at current selection
		final ElementWrapper thisElement = this.list.getSelectedValue();

		//do swap
		this.listModel.move(down, this.list.getSelectedIndex());

		//swap done
		this.swapping = false;

		//rebuild our mirror list to match.
		this.listModel.rebuild();

		//set the selection to our local wrapper, causing the correct wrapper obj to show up as selected.
		this.list.setSelectedValue(thisElement, true);
	}

	@Override
	public void setEnabled(final boolean b)
	{
		super.setEnabled(b);
		list.setEnabled(b);

		buttonAdd.setEnabled(b);
		buttonRemove.setEnabled(b);
		// Enabled again only where the selected entry can move, as the selection listener rules.
		buttonUp.setEnabled(b && list.getSelectedIndex() > 0);
		buttonDown.setEnabled(b && list.getSelectedIndex() < listModel.size() - 1);
		buttonDeselect.setEnabled(b);
	}

	//get the wrapper for the given element.
	private ElementWrapper get(final T element)
	{
		// Returns the first wrapper holding this exact reference, or null.
		return MiscLINQ.firstOrDefault(listModel::size, listModel::get, x -> x.Element == element);
	}

	/**
	 * update the string representation of the given element.
	 * @return true if the given element was found, false otherwise.
	 */
	public boolean update(final T element)
	{
		final ElementWrapper wrapper = get(element);

		if (wrapper != null)
		{
			this.listModel.update(wrapper);
			return true;
		}

		return false;
	}

	/**
	 * select the given element.
	 * @return true if the element was found and therefore selected.
	 */
	public boolean select(final T element)
	{
		final ElementWrapper wrapper = get(element);

		if (wrapper != null)
		{
			list.setSelectedValue(wrapper, true);
			return true;
		}

		return false;
	}

	@Override
	public void dispose()
	{
		// Releases the source-model binding and the tooltip bindings.
		disposables.dispose();
	}
}
