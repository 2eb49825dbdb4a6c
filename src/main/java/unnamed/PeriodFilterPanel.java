/*
 * Modal dialog panel in which the user chooses how a PeriodFilter limits dates: all, today, the
 * last N days, from a start date, or between two dates. The constructor loads the stored
 * parameters for each kind and the filter's current period. buildPanel lays out the radios and
 * inputs, fills the inputs from those parameters and clicks the radio of the current kind.
 * selectNext and selectPrevious move the selection forward and back. saveSettings rebuilds the
 * three editable parameters from the inputs, saves them and the chosen period through the
 * SettingsStore, then closes the dialog. The controls exist only after buildPanel has run.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Panel ustawiający filtr okresów
 */
public class PeriodFilterPanel implements DialogPanel {

    /**
     * Given to the OK and Cancel key bindings and installed as the keyboard listener by
     * bindActions.
     */
    private ActionHandler actionHandler = new ActionHandler(this);
    private pl.com.galnolix.keyboard.Keyboard keyboard; // klawiatura komputerowa/panelowa
    /**
     * Set by buildPanel; until then setActive has nothing to close.
     */
    private Dialog dialog = null;         // kontrolka dialogu, z któej korzystamy
    private KeyButton okButton;
    private KeyButton cancelButton;
    /**
     * Creates the OK and Cancel buttons and is handed to each DateField.
     */
    private ButtonFactory buttonFactory = null; // generator przycisków
    private String title;                 // tytuł okna
    private pl.com.galnolix.keyboard.KeyBinding okKey;
    private pl.com.galnolix.keyboard.KeyBinding cancelKey;
    private Component focusComponent = null;
    private Font font = null;
    // <editor-fold defaultstate="collapsed" desc=" GUI Components ">
    private JRadioButton allRadio;
    private JRadioButton daysBackRadio;
    private JRadioButton rangeRadio;
    private JRadioButton startDayRadio;
    private JRadioButton todayRadio;
    private ButtonGroup radioGroup;
    /**
     * startDateField holds the START_DAY date; beginDateField and endDateField hold the two ends
     * of BEGIN_AND_END.
     */
    DateField startDateField;
    DateField beginDateField;
    DateField endDateField;
    private JLabel todayLabel;
    private JLabel daysLabel;
    JSpinner daysSpinner;

    // </editor-fold>
    private Map<PeriodKind, PeriodParam> params = null;
    /**
     * The filter's period at construction time; buildPanel uses only its kind, to choose which
     * radio to click.
     */
    private PeriodParam currentPeriod = null;
    private SettingsStore settingsStore = null;
    private PeriodFilter filter = null;

    /**
     *
     * @param windowTitle - tytuł okna
     * @param dialogFont - czcionka używana na panelu i w oknie
     * @param cKey - cancel key
     * @param oKey - ok key
     * @param buttonFactory - generator przycisków
     * @param kb - klawiatura używana do sterowania guzikami na panelu
     * @param filter - filtr, który ustawiamy
     * @param store - nośnik, z którego korzystamy
     */
    public PeriodFilterPanel(String windowTitle, Font dialogFont, pl.com.galnolix.keyboard.KeyBinding cKey, pl.com.galnolix.keyboard.KeyBinding oKey,
            ButtonFactory buttonFactory, pl.com.galnolix.keyboard.Keyboard kb, PeriodFilter filter, SettingsStore store) {
        this.title = windowTitle;
        this.font = dialogFont;
        this.cancelKey = cKey;
        this.okKey = oKey;
        this.buttonFactory = buttonFactory;
        this.keyboard = kb;
        this.settingsStore = store;
        this.filter = filter;
        // buildPanel later reads the DAYS_BACK, START_DAY and BEGIN_AND_END entries of this map,
        // and saveSettings also reads ALL and TODAY from it.
        this.params = store.loadParams(filter);
        this.currentPeriod = filter.getCurrentPeriod();
    }

    @Override
    public void setActive(boolean isActive) {
        // Passing true closes the dialog once it has been built; false does nothing. closeWindow
        // closes the window this way.
        if (isActive && dialog != null) {
            dialog.close();
        }
    }

    @Override
    public void reset() {
        // Detaches the keyboard listener that bindActions installed.
        keyboard.clearListener();
    }

    @Override
    public void buildPanel(Dialog d) {
        this.dialog = d;
        dialog.getContentPane().setLayout(new BorderLayout());
        this.dialog.setTitle(title);
        // Grid: column 0 holds the five radios in rows 0 to 4; column 1 holds the day spinner,
        // start date and range begin in rows 2 to 4; column 2 holds the days label, the "to today"
        // label and the range end in the same rows, so each input sits beside its radio.
        JPanel panel = new JPanel(new GridBagLayout());

        // <editor-fold defaultstate="collapsed" desc=" GUI Components ">
        radioGroup = new ButtonGroup();
        allRadio = new JRadioButton();
        todayRadio = new JRadioButton();
        daysBackRadio = new JRadioButton();
        startDayRadio = new JRadioButton();
        rangeRadio = new JRadioButton();
        daysSpinner = new JSpinner();
        startDateField = new DateField(DateFieldType.Date, this.buttonFactory);
        beginDateField = new DateField(DateFieldType.Date, this.buttonFactory);
        endDateField = new DateField(DateFieldType.Date, this.buttonFactory);
        todayLabel = new JLabel();
        daysLabel = new JLabel();

        allRadio.setFont(this.font);
        todayRadio.setFont(this.font);
        daysBackRadio.setFont(this.font);
        startDayRadio.setFont(this.font);
        rangeRadio.setFont(this.font);
        daysSpinner.setFont(this.font);
        startDateField.setFont(this.font);
        beginDateField.setFont(this.font);
        endDateField.setFont(this.font);
        todayLabel.setFont(this.font);
        daysLabel.setFont(this.font);

// <editor-fold defaultstate="collapsed" desc=" allRadio ">
        radioGroup.add(allRadio);
        allRadio.setText("WSZYSTKIE");
        allRadio.addActionListener(new AllRadioListener(this));
        // The same 10-pixel inset is used on every side of every cell.
        final int padding = 10;
        // gridx and gridy stay at their RELATIVE default; as the first component it lands in
        // column 0, row 0.
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.insets = new Insets(padding, padding, padding, padding);
        panel.add(allRadio, gridBagConstraints1);
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="todayRadio">
        radioGroup.add(todayRadio);
        todayRadio.setText("DZISIEJSZE");
        todayRadio.addActionListener(new TodayRadioListener(this));
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        gridBagConstraints2.insets = new Insets(padding, padding, padding, padding);
        panel.add(todayRadio, gridBagConstraints2);
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc=" daysBackRadio ">

        radioGroup.add(daysBackRadio);
        daysBackRadio.setText("Z OSTATNICH");
        daysBackRadio.addActionListener(new DaysBackRadioListener(this));
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.fill = GridBagConstraints.BOTH;
        gridBagConstraints3.insets = new Insets(padding, padding, padding, padding);
        panel.add(daysBackRadio, gridBagConstraints3);
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="startDayRadio">

        radioGroup.add(startDayRadio);
        startDayRadio.setText("OD DATY");
        startDayRadio.addActionListener(new StartDayRadioListener(this));
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 3;
        gridBagConstraints4.fill = GridBagConstraints.BOTH;
        gridBagConstraints4.insets = new Insets(padding, padding, padding, padding);
        panel.add(startDayRadio, gridBagConstraints4);
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc=" rangeRadio ">

        radioGroup.add(rangeRadio);
        rangeRadio.setText("Z OKRESU");
        rangeRadio.addActionListener(new RangeRadioListener(this));
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 4;
        gridBagConstraints5.fill = GridBagConstraints.BOTH;
        gridBagConstraints5.insets = new Insets(padding, padding, padding, padding);
        panel.add(rangeRadio, gridBagConstraints5);
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc=" daysSpinner ">

        daysSpinner.setModel(new SpinnerNumberModel(1, 0, null, 1));
        daysSpinner.setMinimumSize(new Dimension(120, 30));
        daysSpinner.setPreferredSize(new Dimension(120, 30));
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 1;
        gridBagConstraints6.gridy = 2;
        gridBagConstraints6.fill = GridBagConstraints.BOTH;
        gridBagConstraints6.insets = new Insets(padding, padding, padding, padding);
        panel.add(daysSpinner, gridBagConstraints6);
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc=" startDateField ">

        startDateField.setMinimumSize(new Dimension(120, 30));
        startDateField.setPreferredSize(new Dimension(120, 30));
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 1;
        gridBagConstraints7.gridy = 3;
        gridBagConstraints7.fill = GridBagConstraints.BOTH;
        gridBagConstraints7.insets = new Insets(padding, padding, padding, padding);
        panel.add(startDateField, gridBagConstraints7);
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc=" beginDateField ">

        beginDateField.setMinimumSize(new Dimension(120, 30));
        beginDateField.setPreferredSize(new Dimension(120, 30));
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 1;
        gridBagConstraints8.gridy = 4;
        gridBagConstraints8.fill = GridBagConstraints.BOTH;
        gridBagConstraints8.insets = new Insets(padding, padding, padding, padding);
        panel.add(beginDateField, gridBagConstraints8);
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc=" endDateField ">

        endDateField.setPreferredSize(new Dimension(120, 30));
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 2;
        gridBagConstraints9.gridy = 4;
        gridBagConstraints9.fill = GridBagConstraints.BOTH;
        gridBagConstraints9.insets = new Insets(padding, padding, padding, padding);
        panel.add(endDateField, gridBagConstraints9);
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc=" todayLabel ">

        todayLabel.setText("DO DZISIAJ");
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 2;
        gridBagConstraints10.gridy = 3;
        gridBagConstraints10.fill = GridBagConstraints.BOTH;
        gridBagConstraints10.insets = new Insets(padding, padding, padding, padding);
        panel.add(todayLabel, gridBagConstraints10);
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc=" daysLabel ">

        daysLabel.setText("DNI");
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 2;
        gridBagConstraints11.gridy = 2;
        gridBagConstraints11.fill = GridBagConstraints.BOTH;
        gridBagConstraints11.insets = new Insets(padding, padding, padding, padding);
        panel.add(daysLabel, gridBagConstraints11);
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="buttom part">    
        cancelButton = buttonFactory.createButton(ButtonKind.CANCEL, IconPosition.ICON_ON_LEFT);
        cancelButton.setText("Anuluj");
        cancelButton.addActionListener(new CancelListener(this));
        cancelButton.bindKey(this.cancelKey.getKeyCode(), this.actionHandler, this.cancelKey.getModifiers());

        okButton = buttonFactory.createButton(ButtonKind.OK, IconPosition.ICON_ON_LEFT);
        okButton.setText("Ok");
        okButton.addActionListener(new OkListener(this));
        okButton.bindKey(this.okKey.getKeyCode(), this.actionHandler, this.okKey.getModifiers());

        // The panel's default FlowLayout puts OK to the left of Cancel.
        JPanel southPanel = new JPanel();
        southPanel.add(okButton);
        southPanel.add(cancelButton);
// </editor-fold>     
        // </editor-fold>
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        dialog.getContentPane().add(southPanel, BorderLayout.SOUTH);

        // The inputs are filled before the click below, so the clicked radio's listener runs with
        // the stored values already in place.
        this.daysSpinner.setValue(params.get(PeriodKind.DAYS_BACK).getDays());
        this.startDateField.setDate(params.get(PeriodKind.START_DAY).getBeginDate());
        this.beginDateField.setDate(params.get(PeriodKind.BEGIN_AND_END).getBeginDate());
        this.endDateField.setDate(params.get(PeriodKind.BEGIN_AND_END).getEndDate());
        // doClick fires the radio's action listener as a real click would, not just marking it
        // selected; a kind outside these five cases clicks nothing.
        switch (currentPeriod.getKind()) {
            case ALL:
                allRadio.doClick();
                break;
            case BEGIN_AND_END:
                this.rangeRadio.doClick();
                break;
            case DAYS_BACK:
                this.daysBackRadio.doClick();
                break;
            case START_DAY:
                this.startDayRadio.doClick();
                break;
            case TODAY:
                this.todayRadio.doClick();
                break;
        }
    }

    /**
     * Cycle order is ALL, TODAY, DAYS_BACK, START_DAY, BEGIN_AND_END and back to ALL; with no
     * radio selected nothing happens. Moving onto START_DAY or BEGIN_AND_END also focuses the text
     * field of the matching date field's spinner, which requires that spinner's editor to be a
     * JSpinner.DefaultEditor; DAYS_BACK gets no focus change.
     */
    final void selectNext() {
        if (allRadio.isSelected()) {
            todayRadio.doClick();
        } else if (todayRadio.isSelected()) {
            daysBackRadio.doClick();
        } else if (daysBackRadio.isSelected()) {
            startDayRadio.doClick();
            ((JSpinner.DefaultEditor) startDateField.getSpinner().getEditor()).getTextField().requestFocus();
        } else if (startDayRadio.isSelected()) {
            rangeRadio.doClick();
            ((JSpinner.DefaultEditor) beginDateField.getSpinner().getEditor()).getTextField().requestFocus();
        } else if (rangeRadio.isSelected()) {
            allRadio.doClick();
        }
    }

    /**
     * Reverse of selectNext: from ALL it wraps to BEGIN_AND_END, and the same two date kinds
     * receive focus.
     */
    final void selectPrevious() {
        if (allRadio.isSelected()) {
            rangeRadio.doClick();
            ((JSpinner.DefaultEditor) beginDateField.getSpinner().getEditor()).getTextField().requestFocus();
        } else if (todayRadio.isSelected()) {
            allRadio.doClick();
        } else if (daysBackRadio.isSelected()) {
            todayRadio.doClick();
        } else if (startDayRadio.isSelected()) {
            daysBackRadio.doClick();
        } else if (rangeRadio.isSelected()) {
            startDayRadio.doClick();
            ((JSpinner.DefaultEditor) startDateField.getSpinner().getEditor()).getTextField().requestFocus();
        }
    }

    /**
     * Turns off all four inputs together; none of them is enabled again here.
     */
    final void disableInputs() {
        this.startDateField.setEnabled(false);
        this.beginDateField.setEnabled(false);
        this.endDateField.setEnabled(false);
        this.daysSpinner.setEnabled(false);
    }

    @Override
    public Component getFocusComponent() {
        return focusComponent;
    }

    @Override
    public Point getLocation() {
        return null;
    }

    @Override
    public boolean isModal() {
        return true;
    }

    @Override
    public boolean isClosable() {
        return false;
    }

    @Override
    public Dimension getSize() {
        return null;
    }

    @Override
    public Component getFocusOwner() {
        return null;
    }

    @Override
    public void onShow(boolean onShow) {
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    /**
     * Closes through setActive(true); a CloseVetoException is caught, and the dialog then stays
     * open.
     */
    final void closeWindow() {
        try {
            this.setActive(true);
        } catch (CloseVetoException e) {
        }
    }

    /**
     * Example: spinner at 7, start date D and range B to E give DAYS_BACK(7), START_DAY(0, D) and
     * BEGIN_AND_END(0, B, E), each replacing the entry of its kind in params.
     */
    final void saveSettings() {
        PeriodParam[] ps = new PeriodParam[3];
        // The spinner value is read through toString and Integer.parseInt, so it must print as a
        // plain integer.
        ps[0] = DateUtils.createPeriod(Integer.parseInt(this.daysSpinner.getValue().toString()), PeriodKind.DAYS_BACK);
        ps[1] = DateUtils.createPeriod(0, PeriodKind.START_DAY, this.startDateField.getDate());
        ps[2] = DateUtils.createPeriod(0, PeriodKind.BEGIN_AND_END, this.beginDateField.getDate(), this.endDateField.getDate());
        for (PeriodParam p : ps) {
            this.params.put(p.getKind(), p);
        }
        // The parameters are saved under the filter's id before the current period is set, so the
        // filter receives the freshly built object for the three editable kinds.
        settingsStore.saveParams(filter.getId(), params);
        // If no radio is selected the filter keeps its previous current period, which is still
        // saved below.
        if (allRadio.isSelected()) {
            filter.setCurrentPeriod(params.get(PeriodKind.ALL));
        } else if (todayRadio.isSelected()) {
            filter.setCurrentPeriod(params.get(PeriodKind.TODAY));
        } else if (daysBackRadio.isSelected()) {
            filter.setCurrentPeriod(params.get(PeriodKind.DAYS_BACK));
        } else if (this.startDayRadio.isSelected()) {
            filter.setCurrentPeriod(params.get(PeriodKind.START_DAY));
        } else if (rangeRadio.isSelected()) {
            filter.setCurrentPeriod(params.get(PeriodKind.BEGIN_AND_END));
        }
        settingsStore.saveCurrentPeriod(filter);
        // The dialog closes only after both saves have run.
        this.closeWindow();
    }

    @Override
    public void bindActions() {
        // Sends keyboard input to actionHandler until reset clears the listener.
        this.keyboard.setListener(this.actionHandler);
    }

}
