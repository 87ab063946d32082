/*
 * Builds and drives the launcher's main Swing window: a sidebar of nav items switches four card
 * pages, the home page holds a status card, a play button and a news list, and a footer holds a
 * progress bar. Outside code updates it through public methods such as setTask, updateProgressBar,
 * showBlocked, enablePlayButton and finishUpdateCheck, and these all change the same shared
 * labels, progress bar and buttons. Most of them post their work to the event thread. News comes
 * from an RSS feed read on a background thread, is parsed into NewsItem records and is rendered
 * twice, once on the home page and once on the updates page. Small nested classes supply the
 * rounded panels and the drawn status icons.
 */
package org.zenmeno.frame;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Year;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.zenmeno.Settings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The launcher window. Its fields hold the components that both the page builders and the public
 * status methods use, so the builders in setupUI must run before any status update can show
 * anything.
 */
public class Frame extends JFrame {

    private static final Logger logger = LoggerFactory.getLogger(Frame.class);

    /**
     * Shared palette used by every builder and nested class; changing a value here recolors each
     * component that references it.
     */
    private static final Color BG = new Color(11, 14, 18);
    private static final Color SIDEBAR = new Color(8, 11, 15);
    private static final Color PANEL = new Color(18, 22, 28);
    private static final Color PANEL_2 = new Color(22, 27, 34);
    private static final Color BORDER = new Color(45, 51, 60);
    private static final Color ORANGE = new Color(255, 105, 0);
    private static final Color ORANGE_HOVER = new Color(255, 132, 28);
    private static final Color ORANGE_PRESSED = new Color(220, 82, 0);
    private static final Color TEXT = new Color(242, 244, 247);
    private static final Color MUTED = new Color(164, 171, 182);
    private static final Color GREEN = new Color(39, 193, 91);
    private static final Color RED = new Color(230, 72, 72);

    /**
     * Supplies memory, close-on-play, game directory and display texts, and receives
     * savePreferences from the settings page.
     */
    private final Settings settings;
    /**
     * Card names added in setupUI are the same strings as the nav item labels, which is what lets
     * showPage highlight the matching NavItem by comparing text.
     */
    private final CardLayout pageLayout = new CardLayout();
    private final JPanel pages = new JPanel(pageLayout);
    /**
     * Filled only through navItem(), so showPage can update each entry's highlight; an item
     * created directly with new NavItem would never be highlighted or cleared.
     */
    private final List<NavItem> navItems = new ArrayList<>();

    /**
     * These components are created once as fields because the builders place them on the pages
     * while the public status methods later change their text, icon, color or enabled state.
     */
    private final JProgressBar progressBar = new JProgressBar();
    private final JLabel task = new JLabel("Checking files...");
    private final JLabel statusTitle = new JLabel("Checking your game files...");
    private final JLabel statusIcon = new JLabel(new CheckCircleIcon(44, GREEN));
    private final JLabel footerPercent = new JLabel("0%");
    private final JLabel footerState = new JLabel("Checking for updates");
    private final JButton playButton = new JButton("PLAY");
    private final JButton checkUpdatesButton = new JButton("Check for updates");
    private final JButton openFolderButton = new JButton("OPEN GAME FOLDER");
    private final JPanel newsRows = new JPanel();
    private final JPanel updatesRows = new JPanel();
    /**
     * Set through setCheckForUpdatesAction; while it is null, pressing the check-for-updates
     * button changes nothing.
     */
    private Runnable manualUpdateAction;
    /**
     * Becomes true in enablePlayButton and is not reset anywhere in this class; applyBlocked reads
     * it to decide whether play may stay enabled.
     */
    private boolean playReady;

    public Frame(Settings settings) {
        this.settings = settings;

        setTitle("Elidinis Launcher");

        // The leading slash resolves the image from the classpath root; when it is absent the
        // window keeps its default icon.
        URL iconUrl = getClass().getResource("/favicon.png");
        if (iconUrl != null) {
            setIconImage(new ImageIcon(iconUrl).getImage());
        }

        // Order matters: the frame is sized first, setupUI then builds newsRows and updatesRows
        // with their layouts and loading text, and only afterwards is the feed loader started,
        // whose result replaces those rows.
        setupFrame();
        setupUI();
        loadWordPressNewsAsync();

        logger.info("Launcher frame initialized");
    }

    private void setupFrame() {
        // Opens at 1280x790 and cannot shrink below 1080x700; null centers it on the screen.
        // EXIT_ON_CLOSE ends the JVM on close, background threads included.
        setSize(1280, 790);
        setMinimumSize(new Dimension(1080, 700));
        setLocationRelativeTo(null);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLayout(new BorderLayout());
        getContentPane().setBackground(BG);
    }

    private void setupUI() {
        // The sidebar has to be built before showPage at the end of this method, because building
        // it is what fills navItems.
        add(buildSidebar(), BorderLayout.WEST);

        pages.setOpaque(false);
        // Each card name must match a nav label exactly for the highlight in showPage to follow
        // the visible page.
        pages.add(buildHomePage(), "HOME");
        pages.add(buildUpdatesPage(), "UPDATES");
        pages.add(buildSettingsPage(), "SETTINGS");
        pages.add(buildSupportPage(), "SUPPORT");
        add(pages, BorderLayout.CENTER);

        add(buildFooter(), BorderLayout.SOUTH);

        // Selects the home card and syncs every nav item's highlight with it.
        showPage("HOME");
    }

    private JPanel buildSidebar() {
        JPanel sidebar = new JPanel();
        // In the WEST region only the preferred width counts; the height of 0 is stretched by
        // BorderLayout to the full window height.
        sidebar.setPreferredSize(new Dimension(255, 0));
        sidebar.setBackground(SIDEBAR);
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setBorder(new EmptyBorder(24, 20, 18, 20));

        JLabel logo = new JLabel();
        URL logoUrl = getClass().getResource("/logo.png");
        if (logoUrl != null) {
            ImageIcon original = new ImageIcon(logoUrl);
            // Scaled to 190 by 190 whatever the source proportions; a missing logo leaves an empty
            // label in its place.
            Image scaled = original.getImage().getScaledInstance(190, 190, Image.SCALE_SMOOTH);
            logo.setIcon(new ImageIcon(scaled));
        }

        logo.setAlignmentX(Component.CENTER_ALIGNMENT);
        sidebar.add(logo);
        sidebar.add(Box.createRigidArea(new Dimension(0, 20)));

        // HOME is created active so the first paint already shows it highlighted; the other three
        // start inactive and showPage keeps them in step afterwards.
        sidebar.add(navItem("HOME", "home_icon.png", true, () -> showPage("HOME")));
        sidebar.add(Box.createRigidArea(new Dimension(0, 5)));
        sidebar.add(navItem("UPDATES", "updates_icon.png", false, () -> showPage("UPDATES")));
        sidebar.add(Box.createRigidArea(new Dimension(0, 5)));
        sidebar.add(navItem("SETTINGS", "settings_nav_icon.png", false, () -> showPage("SETTINGS")));
        sidebar.add(Box.createRigidArea(new Dimension(0, 5)));
        sidebar.add(navItem("SUPPORT", "support_icon.png", false, () -> showPage("SUPPORT")));

        sidebar.add(Box.createVerticalGlue());

        JSeparator separator = new JSeparator();
        separator.setForeground(BORDER);
        separator.setBackground(BORDER);
        // Capping the height at 1 stops the vertical BoxLayout from handing the separator extra
        // space.
        separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        sidebar.add(separator);
        sidebar.add(Box.createRigidArea(new Dimension(0, 18)));

        JLabel follow = label("FOLLOW US", 11, Font.BOLD, MUTED);
        follow.setAlignmentX(Component.CENTER_ALIGNMENT);
        sidebar.add(follow);
        sidebar.add(Box.createRigidArea(new Dimension(0, 10)));

        JLabel discord = new JLabel(loadIcon("discord_icon.png", 36, 36));
        discord.setToolTipText("Join the Elidinis Discord");
        discord.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        discord.setAlignmentX(Component.CENTER_ALIGNMENT);
        discord.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left click opens the link; other mouse buttons are ignored.
                if (SwingUtilities.isLeftMouseButton(e)) {
                    openUrl("https://discord.gg/EXAMPLE");
                }
            }
        });
        sidebar.add(discord);

        sidebar.add(Box.createRigidArea(new Dimension(0, 15)));

        // The year is read from the clock once, when the sidebar is built.
        JLabel copyright = label("© " + Year.now().getValue() + " " + Settings.SERVER_NAME, 10, Font.PLAIN, new Color(105, 112, 124));
        copyright.setAlignmentX(Component.CENTER_ALIGNMENT);
        sidebar.add(copyright);

        return sidebar;
    }

    /**
     * Creates a sidebar entry and records it in navItems; every entry goes through here so
     * showPage can later switch its highlight on or off.
     */
    private NavItem navItem(String text, String iconResource, boolean active, Runnable onClick) {
        NavItem item = new NavItem(text, iconResource, active, onClick);
        navItems.add(item);
        return item;
    }

    private JPanel buildHomePage() {
        JPanel main = pagePanel();

        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        // HTML text lets one word take a different color inside a single label.
        JLabel welcome = new JLabel("<html>Welcome to <font color='#ff6900'>Elidinis</font></html>");
        welcome.setFont(new Font("Segoe UI", Font.BOLD, 30));
        welcome.setForeground(TEXT);
        welcome.setHorizontalAlignment(SwingConstants.CENTER);
        welcome.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Full-width maximum with preferred height: in a vertical BoxLayout the label then spans
        // the column so center alignment works across the page, yet it is never stretched
        // vertically.
        welcome.setMaximumSize(new Dimension(Integer.MAX_VALUE, welcome.getPreferredSize().height));
        content.add(welcome);
        content.add(Box.createRigidArea(new Dimension(0, 5)));

        JLabel subtitle = label("Everything you need to launch is handled automatically.", 14, Font.PLAIN, MUTED);
        subtitle.setHorizontalAlignment(SwingConstants.CENTER);
        subtitle.setAlignmentX(Component.CENTER_ALIGNMENT);
        subtitle.setMaximumSize(new Dimension(Integer.MAX_VALUE, subtitle.getPreferredSize().height));
        content.add(subtitle);
        content.add(Box.createRigidArea(new Dimension(0, 24)));

        content.add(buildReadyCard());
        content.add(Box.createRigidArea(new Dimension(0, 16)));
        content.add(buildPlayRow());
        content.add(Box.createRigidArea(new Dimension(0, 16)));
        content.add(buildFeatureRow());
        content.add(Box.createRigidArea(new Dimension(0, 16)));
        content.add(buildNewsSection());

        // NORTH keeps the column at its preferred height at the top of the page; extra window
        // height stays empty below instead of being spread between the cards.
        main.add(content, BorderLayout.NORTH);
        return main;
    }

    private JPanel pagePanel() {
        JPanel page = new JPanel(new BorderLayout());
        page.setBackground(BG);
        page.setBorder(new EmptyBorder(28, 30, 22, 30));
        return page;
    }

    /**
     * Builds the status card from the shared statusIcon, statusTitle and task fields, so later
     * calls to setTask, applyBlocked and enablePlayButton change what this card shows.
     */
    private JComponent buildReadyCard() {
        RoundedPanel card = new RoundedPanel(12, PANEL);
        card.setBorder(compoundBorder(new EmptyBorder(17, 20, 17, 20)));
        card.setLayout(new BorderLayout(16, 0));
        // Caps the card at 88 pixels high so the vertical BoxLayout does not stretch it when the
        // page grows.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 88));

        statusIcon.setPreferredSize(new Dimension(48, 48));
        card.add(statusIcon, BorderLayout.WEST);

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        statusTitle.setForeground(TEXT);
        statusTitle.setFont(new Font("Segoe UI", Font.BOLD, 15));
        task.setForeground(MUTED);
        task.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        text.add(statusTitle);
        text.add(Box.createRigidArea(new Dimension(0, 4)));
        text.add(task);
        card.add(text, BorderLayout.CENTER);

        checkUpdatesButton.setUI(new ModernButtonUI(new Color(28, 33, 40), new Color(39, 45, 54), new Color(23, 27, 33), TEXT, 9));
        checkUpdatesButton.setFont(new Font("Segoe UI", Font.BOLD, 12));
        checkUpdatesButton.setIcon(loadIcon("updates_icon.png", 18, 18));
        checkUpdatesButton.setIconTextGap(9);
        checkUpdatesButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        checkUpdatesButton.setPreferredSize(new Dimension(180, 42));
        // The listener runs on the event thread, so the checking state set in runManualUpdateCheck
        // appears before the supplied action is called.
        checkUpdatesButton.addActionListener(e -> runManualUpdateCheck());
        card.add(checkUpdatesButton, BorderLayout.EAST);
        return card;
    }

    private JComponent buildPlayRow() {
        JPanel row = new JPanel(new GridBagLayout());
        row.setOpaque(false);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 92));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        // Both cells fill their area; the 0.72 and 0.28 weights split any extra width, so 100
        // spare pixels give about 72 to play and 28 to the clear-data panel.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;

        playButton.setUI(new ModernButtonUI(ORANGE, ORANGE_HOVER, ORANGE_PRESSED, Color.WHITE, 12));
        playButton.setFont(new Font("Segoe UI", Font.BOLD, 25));
        // Play starts disabled; only enablePlayButton, or applyBlocked with allowPlayIfReady after
        // a ready state, turns it on.
        playButton.setEnabled(false);
        playButton.setIcon(loadIcon("play_icon.png", 28, 28));
        playButton.setHorizontalTextPosition(SwingConstants.LEFT);
        playButton.setIconTextGap(28);
        gbc.gridx = 0;
        gbc.weightx = 0.72;
        // The 14-pixel right inset keeps a gap between the two cells; it is reset to zero for the
        // second cell because gbc is reused.
        gbc.insets = new Insets(0, 0, 0, 14);
        row.add(playButton, gbc);

        RoundedPanel clear = new RoundedPanel(11, PANEL);
        clear.setBorder(compoundBorder(new EmptyBorder(13, 16, 13, 16)));
        clear.setLayout(new BorderLayout(13, 0));
        clear.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        JLabel trash = new JLabel(loadIcon("delete_data_icon.png", 30, 30));
        clear.add(trash, BorderLayout.WEST);
        JPanel clearText = new JPanel();
        clearText.setOpaque(false);
        clearText.setLayout(new BoxLayout(clearText, BoxLayout.Y_AXIS));
        clearText.add(label("CLEAR DATA", 13, Font.BOLD, TEXT));
        clearText.add(Box.createRigidArea(new Dimension(0, 4)));
        clearText.add(label("Reset all game data", 11, Font.PLAIN, MUTED));
        clear.add(clearText, BorderLayout.CENTER);
        // The clear panel is not a button, so hover and click are handled with a mouse listener;
        // entering and leaving swap the fill between the two panel colors and a left click starts
        // clearData.
        clear.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                clear.setFill(PANEL_2);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                clear.setFill(PANEL);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    clearData();
                }
            }
        });
        gbc.gridx = 1;
        gbc.weightx = 0.28;
        gbc.insets = new Insets(0, 0, 0, 0);
        row.add(clear, gbc);
        return row;
    }

    private JComponent buildFeatureRow() {
        // One row of three equal-width cells with 12-pixel gaps, capped at 98 pixels high.
        JPanel row = new JPanel(new GridLayout(1, 3, 12, 0));
        row.setOpaque(false);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 98));
        row.add(featureCard("LAUNCHER JAVA", settings.getLauncherJavaDisplayText(), "java_icon.png"));
        row.add(featureCard("AUTO UPDATE", "Game files stay current", "auto_update_icon.png"));
        row.add(featureCard("PLATFORM", platformText(), platformIcon()));
        return row;
    }

    /**
     * The description is split on newline characters into one label per line, since a plain JLabel
     * shows one line; a description with one newline gives two muted lines under the title.
     */
    private JComponent featureCard(String title, String description, String iconResource) {
        RoundedPanel card = new RoundedPanel(11, PANEL_2);
        card.setBorder(compoundBorder(new EmptyBorder(13, 14, 13, 14)));
        card.setLayout(new BorderLayout(12, 0));

        JLabel icon = new JLabel(loadIcon(iconResource, 42, 42));
        icon.setPreferredSize(new Dimension(46, 46));
        icon.setHorizontalAlignment(SwingConstants.CENTER);
        card.add(icon, BorderLayout.WEST);

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.add(label(title, 11, Font.BOLD, TEXT));
        text.add(Box.createRigidArea(new Dimension(0, 7)));
        for (String line : description.split("\\n")) {
            text.add(label(line, 11, Font.PLAIN, MUTED));
        }
        card.add(text, BorderLayout.CENTER);
        return card;
    }

    private JComponent buildNewsSection() {
        RoundedPanel panel = new RoundedPanel(12, new Color(15, 18, 23));
        panel.setBorder(compoundBorder(new EmptyBorder(14, 16, 14, 16)));
        panel.setLayout(new BorderLayout(0, 10));
        // Caps the news card at 255 pixels high so a long feed cannot push it past the page.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 255));

        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.add(label("LATEST UPDATES", 13, Font.BOLD, TEXT), BorderLayout.WEST);
        JLabel viewAll = label("VIEW ALL", 11, Font.BOLD, ORANGE);
        viewAll.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // VIEW ALL switches to the updates card, which lists the same items in a scrolling view.
        viewAll.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                showPage("UPDATES");
            }
        });
        header.add(viewAll, BorderLayout.EAST);
        panel.add(header, BorderLayout.NORTH);

        newsRows.setOpaque(false);
        newsRows.setLayout(new BoxLayout(newsRows, BoxLayout.Y_AXIS));
        // Puts a placeholder in newsRows that renderNews later removes.
        showNewsLoading();
        panel.add(newsRows, BorderLayout.CENTER);
        return panel;
    }

    private JPanel buildUpdatesPage() {
        JPanel page = pagePanel();
        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.add(pageTitle("Elidinis Updates", "Latest game updates from gameserver.example. Click an update to read it here."));
        content.add(Box.createRigidArea(new Dimension(0, 20)));

        // The card sits in NORTH of its own BorderLayout so it keeps its natural height inside the
        // scroll pane, which then scrolls once the list outgrows the page.
        RoundedPanel card = new RoundedPanel(12, PANEL);
        card.setBorder(compoundBorder(new EmptyBorder(14, 18, 14, 18)));
        card.setLayout(new BorderLayout());
        updatesRows.setOpaque(false);
        updatesRows.setLayout(new BoxLayout(updatesRows, BoxLayout.Y_AXIS));
        updatesRows.add(label("Loading updates...", 12, Font.PLAIN, MUTED));
        card.add(updatesRows, BorderLayout.NORTH);

        JScrollPane scroll = new JScrollPane(card);
        scroll.setBorder(null);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        // A 16-pixel unit increment makes each wheel or arrow step move a visible amount instead
        // of one pixel.
        scroll.getVerticalScrollBar().setUnitIncrement(16);

        page.add(content, BorderLayout.NORTH);
        page.add(scroll, BorderLayout.CENTER);
        return page;
    }

    private JPanel buildSettingsPage() {
        JPanel page = pagePanel();
        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.add(pageTitle("Launcher Settings", "Control how Elidinis starts on this computer."));
        content.add(Box.createRigidArea(new Dimension(0, 24)));

        RoundedPanel card = new RoundedPanel(12, PANEL);
        card.setLayout(new GridBagLayout());
        card.setBorder(compoundBorder(new EmptyBorder(22, 22, 22, 22)));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 255));
        // One constraints object is reused: gridy goes up for every row, and insets and fill are
        // overwritten before rows that need other spacing, so each change carries over to later
        // rows until it is set again.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        JLabel memTitle = label("Maximum client memory", 13, Font.BOLD, TEXT);
        card.add(memTitle, gbc);
        gbc.gridy++;
        JLabel memSub = label("Choose how much RAM the bundled Java runtime may use.", 11, Font.PLAIN, MUTED);
        card.add(memSub, gbc);
        gbc.gridy++;
        gbc.insets = new Insets(10, 0, 18, 0);
        // Sizes are megabytes; setSelectedItem matches the stored value against these entries with
        // equals, so the saved choice shows when it is one of them.
        JComboBox<Integer> memory = new JComboBox<>(new Integer[]{1024, 1536, 2048, 3072, 4096, 6144, 8192});
        memory.setSelectedItem(settings.getMaxMemoryMb());
        memory.setMaximumSize(new Dimension(220, 32));
        card.add(memory, gbc);
        gbc.gridy++;
        gbc.insets = new Insets(0, 0, 10, 0);
        JCheckBox closeOnPlay = new JCheckBox("Close launcher after the game starts", settings.isCloseLauncherOnPlay());
        closeOnPlay.setOpaque(false);
        closeOnPlay.setForeground(TEXT);
        closeOnPlay.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        card.add(closeOnPlay, gbc);
        gbc.gridy++;
        gbc.insets = new Insets(12, 0, 0, 0);
        // NONE lets the save button keep its 160x38 preferred size instead of stretching across
        // the card.
        gbc.fill = GridBagConstraints.NONE;
        JButton save = new JButton("SAVE SETTINGS");
        save.setUI(new ModernButtonUI(ORANGE, ORANGE_HOVER, ORANGE_PRESSED, Color.WHITE, 9));
        save.setFont(new Font("Segoe UI", Font.BOLD, 12));
        save.setPreferredSize(new Dimension(160, 38));
        save.addActionListener(e -> {
            Integer selected = (Integer) memory.getSelectedItem();
            // A null selection falls back to 2048; the confirmation dialog appears only after
            // savePreferences returns.
            settings.savePreferences(closeOnPlay.isSelected(), selected == null ? 2048 : selected);
            JOptionPane.showMessageDialog(this, "Launcher settings saved.", "Elidinis", JOptionPane.INFORMATION_MESSAGE);
        });
        card.add(save, gbc);

        content.add(card);
        content.add(Box.createRigidArea(new Dimension(0, 16)));
        // Reads the game directory text once here; the button runs openGameFolder, like the footer
        // button does.
        content.add(infoCard("GAME DIRECTORY", settings.getGameDirectory(), "OPEN FOLDER", this::openGameFolder));
        page.add(content, BorderLayout.NORTH);
        return page;
    }

    private JPanel buildSupportPage() {
        JPanel page = pagePanel();
        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.add(pageTitle("Support", "Need help with the launcher or Elidinis? Contact us below."));
        content.add(Box.createRigidArea(new Dimension(0, 24)));
        content.add(infoCard("DISCORD", "Join our Discord for community and support.", "OPEN DISCORD", () -> openUrl("https://discord.gg/EXAMPLE")));
        content.add(Box.createRigidArea(new Dimension(0, 14)));
        content.add(infoCard("EMAIL SUPPORT", "support@gameserver.example", "SEND EMAIL", () -> openUrl("mailto:support@gameserver.example")));
        content.add(Box.createRigidArea(new Dimension(0, 14)));
        content.add(infoCard("WEBSITE", "https://gameserver.example", "OPEN WEBSITE", () -> openUrl("https://gameserver.example")));
        page.add(content, BorderLayout.NORTH);
        return page;
    }

    private JComponent pageTitle(String title, String subtitle) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        JLabel t = label(title, 28, Font.BOLD, TEXT);
        JLabel s = label(subtitle, 13, Font.PLAIN, MUTED);
        t.setAlignmentX(Component.LEFT_ALIGNMENT);
        s.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(t);
        p.add(Box.createRigidArea(new Dimension(0, 5)));
        p.add(s);
        return p;
    }

    /**
     * Generic row with a title and description on the left and a button on the right that runs
     * action on the event thread when pressed.
     */
    private JComponent infoCard(String title, String description, String buttonText, Runnable action) {
        RoundedPanel card = new RoundedPanel(11, PANEL);
        card.setLayout(new BorderLayout(14, 0));
        card.setBorder(compoundBorder(new EmptyBorder(18, 20, 18, 20)));
        // Caps each info card at 84 pixels high so the stacked cards keep a fixed height.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.add(label(title, 12, Font.BOLD, TEXT));
        text.add(Box.createRigidArea(new Dimension(0, 5)));
        text.add(label(description, 11, Font.PLAIN, MUTED));
        card.add(text, BorderLayout.CENTER);

        JButton button = new JButton(buttonText);
        button.setUI(new ModernButtonUI(new Color(31, 36, 43), new Color(43, 49, 58), new Color(25, 29, 35), TEXT, 9));
        button.setFont(new Font("Segoe UI", Font.BOLD, 11));
        button.setPreferredSize(new Dimension(145, 38));
        button.addActionListener(e -> action.run());
        card.add(button, BorderLayout.EAST);
        return card;
    }

    private JPanel buildFooter() {
        JPanel footer = new JPanel(new BorderLayout(22, 0));
        footer.setBackground(new Color(9, 12, 16));
        // A one-pixel matte line on top separates the footer from the pages; the inner empty
        // border pads its content.
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER),
                new EmptyBorder(11, 22, 11, 22)
        ));
        // Only the 70-pixel height counts in the SOUTH region; the width is stretched to the
        // window.
        footer.setPreferredSize(new Dimension(0, 70));

        JPanel version = new JPanel(new BorderLayout(10, 0));
        version.setOpaque(false);
        JLabel check = new JLabel(new CheckCircleIcon(30, GREEN));
        version.add(check, BorderLayout.WEST);
        JPanel versionText = new JPanel();
        versionText.setOpaque(false);
        versionText.setLayout(new BoxLayout(versionText, BoxLayout.Y_AXIS));
        versionText.add(label("Launcher is up to date", 11, Font.BOLD, TEXT));
        versionText.add(Box.createRigidArea(new Dimension(0, 3)));
        versionText.add(label("v" + Settings.LAUNCHER_VERSION, 10, Font.PLAIN, MUTED));
        version.add(versionText, BorderLayout.CENTER);
        version.setPreferredSize(new Dimension(225, 46));
        footer.add(version, BorderLayout.WEST);

        JPanel progressWrap = new JPanel();
        progressWrap.setOpaque(false);
        progressWrap.setLayout(new BoxLayout(progressWrap, BoxLayout.Y_AXIS));

        JPanel progressTop = new JPanel(new BorderLayout(8, 0));
        progressTop.setOpaque(false);

        progressBar.setForeground(ORANGE);
        progressBar.setBackground(new Color(45, 49, 56));
        progressBar.setBorderPainted(false);
        // No string is painted on the bar; the percentage is shown in footerPercent, which
        // updateProgressBar and applyBlocked keep in step with it.
        progressBar.setStringPainted(false);
        progressBar.setValue(0);
        progressBar.setPreferredSize(new Dimension(400, 8));
        progressTop.add(progressBar, BorderLayout.CENTER);

        footerPercent.setForeground(TEXT);
        footerPercent.setFont(new Font("Segoe UI", Font.BOLD, 11));
        footerPercent.setPreferredSize(new Dimension(64, 18));
        progressTop.add(footerPercent, BorderLayout.EAST);
        progressWrap.add(progressTop);

        footerState.setForeground(MUTED);
        footerState.setFont(new Font("Segoe UI", Font.PLAIN, 10));
        // Right alignment places the state text under the right end of the bar in the vertical
        // box.
        footerState.setAlignmentX(Component.RIGHT_ALIGNMENT);
        progressWrap.add(Box.createRigidArea(new Dimension(0, 4)));
        progressWrap.add(footerState);
        footer.add(progressWrap, BorderLayout.CENTER);

        openFolderButton.setUI(new ModernButtonUI(new Color(24, 29, 35), new Color(37, 43, 51), new Color(20, 24, 29), TEXT, 9));
        openFolderButton.setFont(new Font("Segoe UI", Font.BOLD, 11));
        openFolderButton.setIcon(loadIcon("game_folder_icon.png", 20, 20));
        openFolderButton.setIconTextGap(10);
        openFolderButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        openFolderButton.setPreferredSize(new Dimension(205, 40));
        openFolderButton.addActionListener(e -> openGameFolder());
        footer.add(openFolderButton, BorderLayout.EAST);
        return footer;
    }

    /**
     * Shows the card named page and marks active every nav item whose label equals that name. A
     * name with no card leaves CardLayout unchanged while every item is cleared.
     */
    private void showPage(String page) {
        pageLayout.show(pages, page);
        for (NavItem item : navItems) {
            item.setActive(item.text.equals(page));
        }
    }

    /**
     * Gives callers the shared bar; changes made on it directly skip the clamping and the
     * footerPercent update that updateProgressBar does.
     */
    public JProgressBar getProgressBar() {
        return progressBar;
    }

    public void setCheckForUpdatesAction(Runnable action) {
        this.manualUpdateAction = action;
    }

    /**
     * Puts the card and footer into a checking state, then runs the supplied action on the event
     * thread. Both buttons stay disabled until something re-enables the check button:
     * finishUpdateCheck, a ready or failure text in setTask, enablePlayButton or showBlocked.
     */
    private void runManualUpdateCheck() {
        if (manualUpdateAction == null) {
            return;
        }

        checkUpdatesButton.setEnabled(false);
        playButton.setEnabled(false);
        statusIcon.setIcon(new CheckCircleIcon(44, GREEN));
        statusTitle.setText("Checking for updates...");
        restoreTaskColor();
        setStatusDetail("Comparing your files with the latest version.");
        // Indeterminate mode has no percentage, so the label shows dots until updateProgressBar
        // sets a value.
        progressBar.setIndeterminate(true);
        footerPercent.setText("...");
        setFooterStateText("Checking for updates");
        manualUpdateAction.run();
    }

    /**
     * Re-enables only the check button; play stays as the last status call left it. Posting to the
     * event thread lets a worker thread call this.
     */
    public void finishUpdateCheck() {
        SwingUtilities.invokeLater(() -> checkUpdatesButton.setEnabled(true));
    }

    /**
     * Posted to the event thread, so any thread may call it. The text becomes the card detail,
     * then keywords in its lowercase form pick a state in fixed order: failure words first, then
     * ready or complete, then download, then initial or check. 'Download failed' contains fail and
     * is shown as blocked; 'Check complete' contains complete and is shown as ready. Text matching
     * none only changes the detail line, and null clears it.
     */
    public void setTask(String taskText) {
        SwingUtilities.invokeLater(() -> {
            setStatusDetail(taskText);
            // Locale.ENGLISH keeps lowercasing the same on every user locale, so the keyword tests
            // below behave the same everywhere.
            String lower = taskText == null ? "" : taskText.toLowerCase(Locale.ENGLISH);

            // The status card state is derived from keywords in the task text.
            if (lower.contains("fail") || lower.contains("error") || lower.contains("blocked") || lower.contains("could not") || lower.contains("cannot") || lower.contains("missing") || lower.contains("unsupported")) {
                // Failure texts pass false for allowPlayIfReady, so play is disabled even if files
                // were ready earlier.
                applyBlocked("Launcher needs attention", taskText, false);
            } else if (lower.contains("ready") || lower.contains("complete")) {
                statusIcon.setIcon(new CheckCircleIcon(44, GREEN));
                restoreTaskColor();
                statusTitle.setText("Everything is ready!");
                // The ready branch replaces the incoming text with a fixed detail;
                // updateProgressBar queues its own event-thread task, so 100% appears just after
                // this one finishes.
                setStatusDetail("All files are up to date.");
                setFooterStateText("Ready to launch");
                progressBar.setIndeterminate(false);
                updateProgressBar(100);
                checkUpdatesButton.setEnabled(true);
            } else if (lower.contains("download")) {
                statusIcon.setIcon(new CheckCircleIcon(44, GREEN));
                restoreTaskColor();
                statusTitle.setText("Updating game files...");
                // Download texts are copied to the footer as well as the detail line; progress
                // numbers are left to updateProgressBar calls.
                setFooterStateText(taskText);
            } else if (lower.contains("initial") || lower.contains("check")) {
                statusIcon.setIcon(new CheckCircleIcon(44, GREEN));
                restoreTaskColor();
                statusTitle.setText("Checking your game files...");
                setFooterStateText("Checking for updates");
            }
        });
    }

    /**
     * Removes every existing action listener before adding onClick, so calling this again after a
     * recheck replaces the launch action instead of running two. It then marks the launcher ready
     * and shows the same ready state as the ready branch of setTask.
     */
    public void enablePlayButton(ActionListener onClick) {
        for (ActionListener old : playButton.getActionListeners()) {
            playButton.removeActionListener(old);
        }
        playButton.addActionListener(onClick);
        playReady = true;
        playButton.setEnabled(true);
        statusIcon.setIcon(new CheckCircleIcon(44, GREEN));
        restoreTaskColor();
        statusTitle.setText("Everything is ready!");
        setStatusDetail("All files are up to date.");
        progressBar.setIndeterminate(false);
        updateProgressBar(100);
        setFooterStateText("Ready to launch");
        checkUpdatesButton.setEnabled(true);
    }

    public boolean isPlayReady() {
        return playReady;
    }

    public void showBlocked(String title, String detail) {
        showBlocked(title, detail, false);
    }

    /**
     * Event-thread wrapper around applyBlocked. With allowPlayIfReady true after enablePlayButton,
     * play stays enabled; the two-argument overload passes false and disables it.
     */
    public void showBlocked(String title, String detail, boolean allowPlayIfReady) {
        SwingUtilities.invokeLater(() -> applyBlocked(title, detail, allowPlayIfReady));
    }

    /**
     * Switches the card to the red alert icon and colors the detail red until restoreTaskColor
     * runs for a later non-blocked state. A null or blank title or detail is replaced by a fixed
     * default, and the detail is repeated in the footer. The bar is zeroed, the percentage label
     * reads Blocked, and the check button is re-enabled so a new check can be started.
     */
    private void applyBlocked(String title, String detail, boolean allowPlayIfReady) {
        statusIcon.setIcon(new AlertCircleIcon(44, RED));
        statusTitle.setText(title == null || title.trim().isEmpty() ? "Launcher needs attention" : title);
        setStatusDetail(detail == null || detail.trim().isEmpty() ? "Something blocked the launcher." : detail);
        task.setForeground(RED);
        setFooterStateText(detail == null || detail.trim().isEmpty() ? "Something blocked the launcher." : detail);
        progressBar.setIndeterminate(false);
        progressBar.setValue(0);
        footerPercent.setText("Blocked");
        playButton.setEnabled(allowPlayIfReady && playReady);
        checkUpdatesButton.setEnabled(true);
    }

    /**
     * Undoes the red detail color left by applyBlocked; the non-blocked state changes call it
     * before writing their text.
     */
    private void restoreTaskColor() {
        task.setForeground(MUTED);
    }

    /**
     * The label gets the text clipped to 135 characters while the tooltip keeps the full text; an
     * empty or null text removes the tooltip.
     */
    private void setStatusDetail(String detail) {
        String safe = detail == null ? "" : detail;
        task.setText(clipText(safe, 135));
        task.setToolTipText(safe.isEmpty() ? null : safe);
    }

    /**
     * Same scheme as setStatusDetail with a 180-character limit for the wider footer line.
     */
    private void setFooterStateText(String detail) {
        String safe = detail == null ? "" : detail;
        footerState.setText(clipText(safe, 180));
        footerState.setToolTipText(safe.isEmpty() ? null : safe);
    }

    /**
     * Returns the text unchanged when null or within maxLength; otherwise keeps the first
     * maxLength minus 3 characters, trims trailing spaces and appends three dots. For maxLength
     * 135 and a 200-character text, 132 characters are kept, so the result is at most 135.
     * Math.max keeps substring from receiving a negative end when maxLength is below 3.
     */
    private String clipText(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, Math.max(0, maxLength - 3)).trim() + "...";
    }

    /**
     * Hiding is shown by filling the bar to 100 percent; passing true leaves the bar as it is.
     */
    public void showProgressBar(boolean show) {
        if (!show) {
            updateProgressBar(100);
        }
    }

    /**
     * Clamps to 0..100 before display, so 150 shows 100% and -5 shows 0%, and leaves indeterminate
     * mode. Running on the event thread lets workers call it directly.
     */
    public void updateProgressBar(int value) {
        SwingUtilities.invokeLater(() -> {
            int safe = Math.max(0, Math.min(100, value));
            progressBar.setIndeterminate(false);
            progressBar.setValue(safe);
            footerPercent.setText(safe + "%");
        });
    }

    /**
     * Creates the directory first so the desktop open call has an existing path to show; without
     * desktop support nothing visible happens. Any exception, such as a failed open, is logged and
     * reported in an error dialog.
     */
    private void openGameFolder() {
        try {
            File folder = new File(settings.getGameDirectory());
            if (!folder.exists()) {
                folder.mkdirs();
            }
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(folder);
            }
        } catch (Exception e) {
            logger.error("Failed to open game folder", e);
            JOptionPane.showMessageDialog(this, "Could not open the game folder.", "Elidinis", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Asks for confirmation; any answer but yes, including closing the dialog, returns with
     * nothing changed. After yes it shows a clearing state and disables play, then deletes three
     * folders under the user's home directory on a separate named thread so the window keeps
     * repainting, and finally restarts.
     */
    private void clearData() {
        int result = JOptionPane.showConfirmDialog(this,
                "This will delete all downloaded Elidinis game files and local launcher data.\nThe launcher will download fresh files afterwards. Continue?",
                "Clear Elidinis Data",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (result != JOptionPane.YES_OPTION) return;

        progressBar.setIndeterminate(true);
        statusTitle.setText("Clearing local data...");
        task.setText("Removing downloaded game files.");
        playButton.setEnabled(false);

        new Thread(() -> {
            // The three folder names are fixed here; anything else under the home directory is
            // left alone.
            String home = System.getProperty("user.home");
            deleteDirectory(new File(home, "Elidinis bundle"));
            deleteDirectory(new File(home, "Elidinis-Logs"));
            deleteDirectory(new File(home, "Elidinis-save-data"));
            restartLauncher();
        }, "launcher-clear-data").start();
    }

    /**
     * Runs on the clear-data thread. After a half-second pause it builds the java executable path
     * from java.home, adding .exe when the OS name contains win, and finds where this class was
     * loaded from. If that is a .jar file it starts a new JVM with -jar on it and exits this one;
     * when running from a class directory it only asks the user to reopen. Exceptions are logged
     * and turned into a reopen message.
     */
    private void restartLauncher() {
        try {
            Thread.sleep(500);
            String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            if (System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).contains("win")) {
                javaBin = javaBin + ".exe";
            }
            // toURI before new File decodes escaped characters such as spaces, which a plain URL
            // path would keep as percent escapes.
            File currentJar = new File(Frame.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (currentJar.isFile() && currentJar.getName().endsWith(".jar")) {
                new ProcessBuilder(javaBin, "-jar", currentJar.getPath()).start();
                System.exit(0);
            } else {
                SwingUtilities.invokeLater(() -> {
                    statusTitle.setText("Data cleared");
                    task.setText("Please reopen the launcher.");
                    progressBar.setIndeterminate(false);
                });
            }
        } catch (Exception e) {
            logger.error("Failed to restart launcher", e);
            SwingUtilities.invokeLater(() -> task.setText("Data cleared. Please reopen the launcher."));
        }
    }

    /**
     * Deletes depth first: children go before the directory itself, because File.delete fails on a
     * non-empty directory. A missing path returns at once; listFiles gives null for a plain file
     * or an I/O error, and then only the final delete is tried. Failures are logged rather than
     * thrown, and deletion moves on to the next entry.
     */
    private void deleteDirectory(File dir) {
        if (!dir.exists()) return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else if (!file.delete()) {
                    logger.warn("Failed to delete file: {}", file.getAbsolutePath());
                }
            }
        }
        if (!dir.delete()) {
            logger.warn("Failed to delete directory: {}", dir.getAbsolutePath());
        }
    }

    /**
     * Uses the system browser handler; when that throws, the link text is shown in a dialog so the
     * user can open it by hand. Without desktop support nothing happens.
     */
    private void openUrl(String value) {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(value));
            }
        } catch (Exception e) {
            logger.error("Could not open link: {}", value, e);
            JOptionPane.showMessageDialog(this, value, "Open this link", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * The mac test runs before the win test because darwin contains the letters win; reversed, a
     * darwin name would get the Windows icon. Any other OS falls back to the java icon.
     */
    private String platformIcon() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (os.contains("mac") || os.contains("darwin")) return "mac_icon.png";
        if (os.contains("win")) return "windows_icon.png";
        return "java_icon.png";
    }

    private String platformText() {
        return settings.getPlatformDisplayText();
    }

    /**
     * Returns null for a null name or a missing resource, logging the latter; labels and buttons
     * given null show no icon. Scaling ignores the source's aspect ratio.
     */
    private ImageIcon loadIcon(String resourceName, int width, int height) {
        if (resourceName == null) {
            return null;
        }
        URL resource = getClass().getResource("/" + resourceName);
        if (resource == null) {
            logger.warn("Launcher icon resource not found: {}", resourceName);
            return null;
        }
        ImageIcon source = new ImageIcon(resource);
        Image scaled = source.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH);
        return new ImageIcon(scaled);
    }

    /**
     * Clears newsRows and shows a loading line; the 18-pixel vertical padding gives it the height
     * of a row.
     */
    private void showNewsLoading() {
        newsRows.removeAll();
        JLabel loading = label("Loading latest posts from gameserver.example...", 12, Font.PLAIN, MUTED);
        loading.setBorder(new EmptyBorder(18, 0, 18, 0));
        newsRows.add(loading);
    }

    /**
     * Fetches on a named background thread so a slow network never blocks the window, then passes
     * the list to renderNews on the event thread. The list is never null: a failed fetch gives an
     * empty list and the fallback row.
     */
    private void loadWordPressNewsAsync() {
        new Thread(() -> {
            List<NewsItem> items = fetchWordPressFeed();
            SwingUtilities.invokeLater(() -> renderNews(items));
        }, "wordpress-news-loader").start();
    }

    /**
     * Opens the configured feed URL with a 6-second connect and 8-second read timeout, parses the
     * response as XML and turns at most ten item elements into NewsItem records. Any failure is
     * logged and whatever was collected is returned, which is empty when connecting or parsing
     * fails.
     */
    private List<NewsItem> fetchWordPressFeed() {
        List<NewsItem> result = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(Settings.NEWS_FEED_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", "Elidinis-Launcher/" + Settings.LAUNCHER_VERSION);

            javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            // Entity expansion and doctype declarations are turned off for the feed parser; the
            // doctype feature depends on the parser in use, so if it is rejected the exception is
            // ignored and parsing goes on without it.
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
            }

            javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
            org.w3c.dom.Document doc = builder.parse(connection.getInputStream());
            // getElementsByTagName searches all descendants, so item elements are found at any
            // depth in the document.
            org.w3c.dom.NodeList nodes = doc.getElementsByTagName("item");

            for (int i = 0; i < nodes.getLength() && result.size() < 10; i++) {
                org.w3c.dom.Node node = nodes.item(i);
                // Only elements are used; this check guards the cast below.
                if (!(node instanceof org.w3c.dom.Element)) {
                    continue;
                }

                org.w3c.dom.Element item = (org.w3c.dom.Element) node;
                String title = childText(item, "title");
                String link = childText(item, "link");
                String date = formatRssDate(childText(item, "pubDate"));
                String rawDescription = childText(item, "description");
                // The factory is left non-namespace-aware, so the prefixed name content:encoded
                // matches the tag as written. When it is absent the detail content falls back to
                // the raw description.
                String content = childText(item, "content:encoded");
                if (content.isEmpty()) {
                    content = rawDescription;
                }

                // The summary is the tag-stripped description clipped to 95 characters: a
                // 120-character summary keeps its first 92 characters, trimmed, plus three dots.
                String desc = stripHtml(rawDescription);
                if (desc.length() > 95) {
                    desc = desc.substring(0, 92).trim() + "...";
                }

                result.add(new NewsItem(title, desc, date, link, content));
            }
        } catch (Exception e) {
            logger.warn("Could not load WordPress news feed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Returns the trimmed text of the first descendant with that tag, or an empty string when
     * there is none, so callers never get null.
     */
    private String childText(org.w3c.dom.Element parent, String tag) {
        org.w3c.dom.NodeList list = parent.getElementsByTagName(tag);
        if (list.getLength() == 0) {
            return "";
        }
        return list.item(0).getTextContent() == null ? "" : list.item(0).getTextContent().trim();
    }

    /**
     * Tries an RSS-style pattern with a numeric zone offset, then one with a zone name, both in
     * English so day and month names parse on any locale, and reformats the first success as
     * abbreviated month, day and year. An unparseable string is returned as it came; null or empty
     * gives an empty string.
     */
    private String formatRssDate(String date) {
        if (date == null || date.isEmpty()) {
            return "";
        }
        String[] patterns = {
                "EEE, dd MMM yyyy HH:mm:ss Z",
                "EEE, dd MMM yyyy HH:mm:ss z"
        };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.ENGLISH);
                Date parsed = in.parse(date);
                return new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(parsed);
            } catch (Exception ignored) {
            }
        }
        return date;
    }

    /**
     * Replaces each tag with a space so words on either side do not join, decodes four fixed
     * entities, then collapses whitespace runs and trims. For example
     * <p>Hello&nbsp;<b>world</b></p> becomes Hello world; other entities stay as written.
     */
    private String stripHtml(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("<[^>]+>", " ")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replace("&#8217;", "'")
                .replace("&#8211;", "-")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Runs on the event thread. Rebuilds newsRows from scratch: an empty list shows an unavailable
     * message with a website link, otherwise one row per item with a separator before every row
     * but the first. revalidate and repaint are needed because the children change after the panel
     * is showing. The same list then rebuilds the updates page.
     */
    private void renderNews(List<NewsItem> items) {
        newsRows.removeAll();
        if (items.isEmpty()) {
            JPanel fallback = new JPanel(new BorderLayout());
            fallback.setOpaque(false);
            fallback.setBorder(new EmptyBorder(18, 0, 18, 0));
            fallback.add(label("Latest news is temporarily unavailable.", 12, Font.PLAIN, MUTED), BorderLayout.WEST);
            JLabel website = label("OPEN WEBSITE", 11, Font.BOLD, ORANGE);
            website.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            website.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    openUrl("https://gameserver.example/");
                }
            });
            fallback.add(website, BorderLayout.EAST);
            newsRows.add(fallback);
        } else {
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    JSeparator sep = new JSeparator();
                    sep.setForeground(new Color(38, 43, 51));
                    sep.setBackground(new Color(38, 43, 51));
                    sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
                    newsRows.add(sep);
                }
                newsRows.add(newsRow(items.get(i)));
            }
        }
        newsRows.revalidate();
        newsRows.repaint();
        renderUpdatesPage(items);
    }

    /**
     * Builds a fresh row on each call; a Swing component can have only one parent, which is why
     * the home list and the updates page each get their own rows for the same item. The
     * description line is skipped when empty, and a left click opens the item in the detail
     * dialog.
     */
    private JComponent newsRow(NewsItem item) {
        JPanel row = new JPanel(new BorderLayout(12, 0));
        row.setOpaque(false);
        row.setBorder(new EmptyBorder(9, 0, 9, 0));
        // The 62-pixel cap keeps each row at one fixed height in the vertical box.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 62));
        row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        JLabel icon = new JLabel(loadIcon("news_icon.png", 34, 34));
        icon.setPreferredSize(new Dimension(40, 40));
        row.add(icon, BorderLayout.WEST);

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.add(label(item.title, 12, Font.BOLD, TEXT));
        if (!item.description.isEmpty()) {
            text.add(Box.createRigidArea(new Dimension(0, 2)));
            text.add(label(item.description, 10, Font.PLAIN, MUTED));
        }
        row.add(text, BorderLayout.CENTER);
        row.add(label(item.date, 10, Font.PLAIN, MUTED), BorderLayout.EAST);

        row.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    showUpdateDetail(item);
                }
            }
        });
        return row;
    }

    /**
     * Same rebuild as renderNews for the updates card, with its own unavailable message and no
     * website link; separators go between rows only.
     */
    private void renderUpdatesPage(List<NewsItem> items) {
        updatesRows.removeAll();
        if (items.isEmpty()) {
            updatesRows.add(label("Updates are temporarily unavailable. Please try again later.", 12, Font.PLAIN, MUTED));
        } else {
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    JSeparator sep = new JSeparator();
                    sep.setForeground(BORDER);
                    sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
                    updatesRows.add(sep);
                }
                updatesRows.add(newsRow(items.get(i)));
            }
        }
        updatesRows.revalidate();
        updatesRows.repaint();
    }

    /**
     * Modal dialog owned by the frame, so setVisible blocks until it closes. The content is
     * wrapped in an HTML body with inline dark styling and shown read-only; the caret is set to 0
     * so the view opens at the top.
     */
    private void showUpdateDetail(NewsItem item) {
        JDialog dialog = new JDialog(this, item.title, true);
        dialog.setSize(820, 620);
        dialog.setLocationRelativeTo(this);
        dialog.getContentPane().setBackground(BG);
        dialog.setLayout(new BorderLayout());

        JPanel head = new JPanel();
        head.setBackground(PANEL);
        head.setLayout(new BoxLayout(head, BoxLayout.Y_AXIS));
        head.setBorder(new EmptyBorder(18, 22, 16, 22));
        head.add(label(item.title, 20, Font.BOLD, TEXT));
        head.add(Box.createRigidArea(new Dimension(0, 5)));
        head.add(label(item.date, 11, Font.PLAIN, MUTED));
        dialog.add(head, BorderLayout.NORTH);

        JEditorPane body = new JEditorPane("text/html",
                "<html><body style='font-family:Segoe UI;background:#0f1217;color:#e9edf2;padding:14px;font-size:12px'>"
                        + item.content
                        + "</body></html>");
        body.setEditable(false);
        body.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(body);
        scroll.setBorder(null);
        dialog.add(scroll, BorderLayout.CENTER);

        JButton close = new JButton("CLOSE");
        close.setUI(new ModernButtonUI(ORANGE, ORANGE_HOVER, ORANGE_PRESSED, Color.WHITE, 8));
        // dispose releases the dialog and returns control from the blocking setVisible call.
        close.addActionListener(e -> dialog.dispose());
        JPanel foot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        foot.setBackground(PANEL);
        foot.setBorder(new EmptyBorder(10, 14, 10, 14));
        foot.add(close);
        dialog.add(foot, BorderLayout.SOUTH);

        dialog.setVisible(true);
    }

    /**
     * A one-pixel outline in the border color outside, with the given padding inside it.
     */
    private Border compoundBorder(Border inner) {
        return BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER, 1), inner);
    }

    /**
     * Central label factory, so every text shares one font family and only size, style and color
     * vary.
     */
    private JLabel label(String text, int size, int style, Color color) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("Segoe UI", style, size));
        l.setForeground(color);
        return l;
    }

    /**
     * Immutable record of one feed entry: title, clipped plain-text description, formatted date,
     * link and the HTML content shown in the detail dialog.
     */
    private static final class NewsItem {
        private final String title;
        private final String description;
        private final String date;
        private final String link;
        private final String content;

        private NewsItem(String title, String description, String date, String link, String content) {
            this.title = title;
            this.description = description;
            this.date = date;
            this.link = link;
            this.content = content;
        }
    }

    /**
     * Sidebar entry drawn as a rounded panel. Its text is also the page name showPage compares
     * against, and active decides both the fill and the title color.
     */
    private final class NavItem extends RoundedPanel {
        private final String text;
        private final Runnable onClick;
        private boolean active;
        private final JLabel title;

        private NavItem(String text, String iconResource, boolean active, Runnable onClick) {
            // The superclass constructor runs before the fields are set, so the starting fill is
            // chosen from the constructor argument.
            super(9, active ? new Color(55, 31, 16) : SIDEBAR);
            this.text = text;
            this.onClick = onClick;
            this.active = active;
            setLayout(new BorderLayout(12, 0));
            setBorder(new EmptyBorder(0, 13, 0, 13));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 43));
            setPreferredSize(new Dimension(215, 43));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            JLabel icon = new JLabel(loadIcon(iconResource, 19, 19));
            icon.setPreferredSize(new Dimension(22, 22));
            add(icon, BorderLayout.WEST);
            title = label(text, 12, Font.BOLD, active ? ORANGE : MUTED);
            add(title, BorderLayout.CENTER);

            // Hover lightens only inactive items; leaving restores the fill that matches the
            // current active flag, so an item activated while hovered keeps its active fill.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    if (!NavItem.this.active) {
                        setFill(new Color(19, 23, 29));
                    }
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    setFill(NavItem.this.active ? new Color(55, 31, 16) : SIDEBAR);
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e) && NavItem.this.onClick != null) {
                        NavItem.this.onClick.run();
                    }
                }
            });
        }

        /**
         * Called by showPage for every item; updates the flag, fill and title color together so
         * they cannot drift apart.
         */
        private void setActive(boolean value) {
            active = value;
            setFill(value ? new Color(55, 31, 16) : SIDEBAR);
            title.setForeground(value ? ORANGE : MUTED);
        }
    }

    /**
     * Panel that paints its own rounded background in fill; setOpaque(false) stops Swing from
     * filling a square background, so the corners outside the curve show the parent.
     */
    private static class RoundedPanel extends JPanel {
        private final int radius;
        private Color fill;

        private RoundedPanel(int radius, Color fill) {
            this.radius = radius;
            this.fill = fill;
            setOpaque(false);
        }

        protected void setFill(Color fill) {
            this.fill = fill;
            repaint();
        }

        /**
         * Draws on a copy of the graphics so the antialias hint and color do not reach the
         * children, then lets the superclass paint, which for a non-opaque panel adds no
         * background over the rounded fill.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(fill);
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), radius, radius);
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /**
     * Circle with a checkmark, scaled from size: for 44 the stroke is 4 wide, the padding is 4,
     * the circle is 36 across, and the checkmark runs through (13,23), (19,29) and (31,15) from
     * the icon origin.
     */
    private static final class CheckCircleIcon implements Icon {
        private final int size;
        private final Color color;

        private CheckCircleIcon(int size, Color color) {
            this.size = size;
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(Math.max(2f, size / 11f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.setColor(color);
            // Padding of one tenth of the size, at least 2, keeps the thick stroke inside the icon
            // bounds.
            int pad = Math.max(2, size / 10);
            g2.drawOval(x + pad, y + pad, size - pad * 2, size - pad * 2);

            int x1 = x + size * 31 / 100;
            int y1 = y + size * 53 / 100;
            int x2 = x + size * 45 / 100;
            int y2 = y + size * 67 / 100;
            int x3 = x + size * 72 / 100;
            int y3 = y + size * 36 / 100;
            g2.drawLine(x1, y1, x2, y2);
            g2.drawLine(x2, y2, x3, y3);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }

    /**
     * Same circle as CheckCircleIcon with a vertical bar and a dot; for 44 the bar runs at x 22
     * from y 11 to 25, and the dot is a 4-pixel circle drawn at (20,30).
     */
    private static final class AlertCircleIcon implements Icon {
        private final int size;
        private final Color color;

        private AlertCircleIcon(int size, Color color) {
            this.size = size;
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(Math.max(2f, size / 11f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.setColor(color);
            int pad = Math.max(2, size / 10);
            g2.drawOval(x + pad, y + pad, size - pad * 2, size - pad * 2);

            int cx = x + size / 2;
            int y1 = y + size * 26 / 100;
            int y2 = y + size * 57 / 100;
            g2.drawLine(cx, y1, cx, y2);
            // Integer division with floors of 2 and 4 keeps the dot visible on small icons; at 44
            // the computed values already equal those floors.
            g2.fillOval(cx - Math.max(2, size / 22), y + size * 69 / 100, Math.max(4, size / 11), Math.max(4, size / 11));
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }
}
