/*
 * Swing timer that, on each tick, sets every registered component's background to the same next
 * color from a red/blue cycle, so all blinking components stay in phase. Components join and leave
 * through blinkComponent and unblinkComponent, and ticks occur only once the timer is started.
 */
package tools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * The purpose of this class is to blink some JComponents at the given frequency
 */
public class Blinker extends Timer implements ActionListener {

    ArrayList<JComponent> components;
    ArrayList<Color> colors;
    int colorIndex = 0;

    public Blinker(int delay) {
        super(delay, null);
        colors = new ArrayList<>();
        components = new ArrayList<>();
        colors.add(Color.red);
        colors.add(Color.blue);
        // Registering itself makes each timer tick call actionPerformed.
        addActionListener(this);
    }

    public void blinkComponent(JComponent component) {
        components.add(component);
    }

    public void unblinkComponent(JComponent component) {
        components.remove(component);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        System.out.println("action");
        for (JComponent component : components) {
            System.out.println(components.toString());
            component.setBackground(colors.get(colorIndex));
            component.validate();
        }

        // With two colors the index runs 0, 1, 0, so ticks alternate red and blue.
        colorIndex = (colorIndex + 1) % colors.size();
    }
}
