/*
 * Paints a button as a flat rounded rectangle whose fill follows the model: pressed wins over
 * rollover, which wins over the normal colour. installUI turns off Swing's own content fill,
 * border and focus painting so only that shape shows, and turns rollover on so hover can be seen.
 * paint draws the fill on a copy of the Graphics and then lets BasicButtonUI lay out the label,
 * which comes back through paintText in the fixed text colour.
 */
package org.zenmeno.frame;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A flat button with a rounded fill in the colour of its state. A disabled button is drawn at half
 * strength so it is plainly not clickable.
 */
public class ModernButtonUI extends BasicButtonUI {

    /**
     * The three fills are picked per state in paint; text becomes the foreground and the label
     * colour; arc is used as both corner width and height in fillRoundRect.
     */
    private final Color background;
    private final Color hover;
    private final Color pressed;
    private final Color text;
    private final int arc;

    public ModernButtonUI(Color background, Color hover, Color pressed, Color text, int arc) {
        this.background = background;
        this.hover = hover;
        this.pressed = pressed;
        this.text = text;
        this.arc = arc;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        AbstractButton button = (AbstractButton) c;
        // Without these, the look and feel could paint its own rectangle or focus ring over the
        // rounded fill; rollover must be on, or model.isRollover() never turns true.
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setRolloverEnabled(true);
        button.setForeground(text);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        ButtonModel model = ((AbstractButton) c).getModel();
        // A copy, so the rendering hints and the alpha composite stay off the caller's Graphics;
        // it is disposed once painting ends.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The composite is set on g2 before both the fill and super.paint, so the 0.45 alpha dims
        // the label as well as the fill.
        if (!model.isEnabled()) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.45f));
        }
        // Pressed is tested first because a button held down under the mouse is also in rollover;
        // swapping the order would show the hover colour while pressed.
        if (model.isPressed()) {
            g2.setColor(pressed);
        } else if (model.isRollover()) {
            g2.setColor(hover);
        } else {
            g2.setColor(background);
        }
        g2.fillRoundRect(0, 0, c.getWidth(), c.getHeight(), arc, arc);
        // super.paint lays out the icon and text and calls paintText with g2, so the label gets
        // the same hints and composite.
        super.paint(g2, c);
        g2.dispose();
    }

    /**
     * The label keeps the text colour in every state; the dimming comes from paint.
     */
    @Override
    protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String label) {
        g.setColor(text);
        g.setFont(b.getFont());
        // drawString takes a baseline, so the font ascent is added to the top of textRect to keep
        // the text inside it.
        g.drawString(label, textRect.x, textRect.y + g.getFontMetrics().getAscent());
    }

}
