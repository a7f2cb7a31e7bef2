// Stand-in for the wizard framework's Wizard (the real library is not available): runs the steps
// of a WizardPanelProvider. Each step's panel is built when first shown (and built again after
// Back returns to an earlier step); the settings map holds what the pages put in it plus the value
// of every named control (text, selected state or selected item, keyed by getName()).
// Next / Finish are enabled only while the current step has no problem; Finish only on the last step.
package org.netbeans.spi.wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.netbeans.api.wizard.WizardResultReceiver;

public final class Wizard
{
	/** Marks "not a value control" in value(). */
	private static final Object NONE = new Object();

	private final WizardPanelProvider provider;
	private final Map<String, Object> settings = new LinkedHashMap<>();
	private final JComponent[] pages;
	private final String[] problems;
	private final Set<Component> watched = Collections.newSetFromMap(new WeakHashMap<>());
	private int index;
	private WizardResultReceiver receiver;

	private final JLabel stepsLabel = new JLabel();
	private final JLabel titleLabel = new JLabel();
	private final JLabel problemLabel = new JLabel(" ");
	private final JPanel center = new JPanel(new BorderLayout());
	private final JButton back = new JButton("< Back");
	private final JButton next = new JButton("Next >");
	private final JButton finish = new JButton("Finish");
	private final JButton cancel = new JButton("Cancel");

	Wizard(WizardPanelProvider provider)
	{
		this.provider = provider;
		pages = new JComponent[provider.steps.length];
		problems = new String[pages.length];
	}

	/** Builds the wizard's view showing the first step; meant to be called once per wizard. */
	public JComponent createView(Map initialProperties, WizardResultReceiver receiver)
	{
		this.receiver = receiver;
		if (initialProperties != null)
		{
			for (Object key : initialProperties.keySet())
			{
				settings.put(String.valueOf(key), initialProperties.get(key));
			}
		}
		stepsLabel.setVerticalAlignment(JLabel.TOP);
		stepsLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY),
				BorderFactory.createEmptyBorder(8, 8, 8, 12)));
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 14f));
		titleLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		problemLabel.setForeground(Color.RED);
		problemLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 0, 8));
		center.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
		back.addActionListener(e -> show(index - 1));
		next.addActionListener(e -> next());
		finish.addActionListener(e -> finish());
		cancel.addActionListener(e ->
		{
			if (this.receiver != null)
			{
				this.receiver.cancelled(settings);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(back);
		buttons.add(next);
		buttons.add(finish);
		buttons.add(cancel);
		JPanel south = new JPanel(new BorderLayout());
		south.add(problemLabel, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.SOUTH);
		JPanel main = new JPanel(new BorderLayout());
		main.add(titleLabel, BorderLayout.NORTH);
		main.add(center, BorderLayout.CENTER);
		main.add(south, BorderLayout.SOUTH);
		JPanel view = new JPanel(new BorderLayout());
		view.add(stepsLabel, BorderLayout.WEST);
		view.add(main, BorderLayout.CENTER);
		show(0);
		return view;
	}

	private void show(int step)
	{
		// Going back drops the later pages, so they are rebuilt from the current settings.
		for (int i = step + 1; i < pages.length; i++)
		{
			pages[i] = null;
			problems[i] = null;
		}
		index = step;
		if (pages[step] == null)
		{
			WizardController controller = problem ->
			{
				problems[step] = problem;
				update();
			};
			JComponent page = provider.createPanel(controller, provider.steps[step], settings);
			pages[step] = page;
			if (page instanceof WizardPage)
			{
				((WizardPage) page).controller = controller;
				problems[step] = ((WizardPage) page).problem;
			}
			watch(page, page);
		}
		center.removeAll();
		center.add(pages[step], BorderLayout.CENTER);
		String title = pages[step] instanceof WizardPage ? ((WizardPage) pages[step]).getDescription() : null;
		titleLabel.setText(title != null ? title : provider.descriptions[step]);
		StringBuilder steps = new StringBuilder("<html><b>Steps</b><br><br>");
		for (int i = 0; i < pages.length; i++)
		{
			String text = (i + 1) + ". " + provider.descriptions[i];
			steps.append(i == step ? text : "<font color=gray>" + text + "</font>").append("<br>");
		}
		stepsLabel.setText(steps.toString());
		refresh(null, null);
		center.revalidate();
		center.repaint();
		Window window = SwingUtilities.getWindowAncestor(center);
		if (window != null)
		{
			Dimension size = window.getSize();
			Dimension preferred = window.getPreferredSize();
			window.setSize(Math.max(size.width, preferred.width), Math.max(size.height, preferred.height));
		}
	}

	/** Copies the named controls into the settings and validates the current page; true if no problem. */
	private boolean refresh(Component source, Object event)
	{
		JComponent page = pages[index];
		collect(page);
		if (page instanceof WizardPage)
		{
			((WizardPage) page).setProblem(((WizardPage) page).validateContents(source, event));
		}
		update();
		return problems[index] == null;
	}

	private void update()
	{
		String problem = problems[index];
		boolean last = index == pages.length - 1;
		problemLabel.setText(problem == null ? " " : problem);
		back.setEnabled(index > 0);
		next.setEnabled(!last && problem == null);
		// Finish is enabled only on the last step here, whereas the library can enable it earlier
		// through WizardController's forward navigation mode.
		finish.setEnabled(last && problem == null);
	}

	private void next()
	{
		if (refresh(null, null) && allow(false))
		{
			show(index + 1);
		}
	}

	private void finish()
	{
		if (refresh(null, null) && allow(true))
		{
			try
			{
				Object result = provider.finish(settings);
				if (receiver != null)
				{
					receiver.finished(result);
				}
			}
			catch (WizardException e)
			{
				problemLabel.setText(e.getMessage());
			}
		}
	}

	private boolean allow(boolean finishing)
	{
		if (!(pages[index] instanceof WizardPage))
		{
			return true;
		}
		WizardPage page = (WizardPage) pages[index];
		String step = provider.steps[index];
		WizardPanelNavResult result = finishing ? page.allowFinish(step, settings, this) : page.allowNext(step, settings, this);
		update();
		return result == WizardPanelNavResult.PROCEED;
	}

	private void collect(Component c)
	{
		Object value = value(c);
		if (value == NONE && c instanceof Container && !(c instanceof JTable))
		{
			for (Component child : ((Container) c).getComponents())
			{
				collect(child);
			}
		}
		else if (value != NONE && c.getName() != null)
		{
			settings.put(c.getName(), value);
		}
	}

	private static Object value(Component c)
	{
		if (c instanceof JTextComponent)
		{
			return ((JTextComponent) c).getText();
		}
		if (c instanceof AbstractButton)
		{
			return ((AbstractButton) c).isSelected();
		}
		if (c instanceof JComboBox)
		{
			return ((JComboBox<?>) c).getSelectedItem();
		}
		return NONE;
	}

	/** Listens to the controls of page (also ones added later) to revalidate it when they change. */
	private void watch(JComponent page, Component c)
	{
		if (!watched.add(c))
		{
			return;
		}
		Consumer<Object> changed = event -> SwingUtilities.invokeLater(() ->
		{
			if (pages[index] == page)
			{
				refresh(c, event);
			}
		});
		if (c instanceof JTextComponent)
		{
			((JTextComponent) c).getDocument().addDocumentListener(new DocumentListener()
			{
				public void insertUpdate(DocumentEvent e)
				{
					changed.accept(e);
				}

				public void removeUpdate(DocumentEvent e)
				{
					changed.accept(e);
				}

				public void changedUpdate(DocumentEvent e)
				{
					changed.accept(e);
				}
			});
		}
		else if (c instanceof AbstractButton)
		{
			((AbstractButton) c).addActionListener(changed::accept);
			((AbstractButton) c).addItemListener(changed::accept);
		}
		else if (c instanceof JComboBox)
		{
			((JComboBox<?>) c).addActionListener(changed::accept);
		}
		else if (c instanceof JTable)
		{
			((JTable) c).getModel().addTableModelListener(changed::accept);
		}
		else if (c instanceof Container)
		{
			((Container) c).addContainerListener(new ContainerAdapter()
			{
				public void componentAdded(ContainerEvent e)
				{
					watch(page, e.getChild());
					changed.accept(e);
				}
			});
			for (Component child : ((Container) c).getComponents())
			{
				watch(page, child);
			}
		}
	}
}
