/*
 * Builds a Swing form for editing one stage object frame by frame, and writes each edit straight
 * back into the object's fields. The slider selects the current frame. applyView copies that
 * frame's values into the controls, and each control's listener writes its value back into the
 * frame the slider selects. Frames store positions in 16.16 fixed point, alpha as transparency
 * scaled to 0x100000, and depth in quarter units, with back-drawn objects shifted down by 1024.
 * Frames are inserted after the current one and deleted at it.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
class ObjPanel extends JPanel {
    StageData stageData;
    /**
     * The object being edited; every listener and every public method reads or writes its frames
     * and fields.
     */
    StageObj stageObj;
    
    JSlider animSlider;
    JCheckBox loopBox;
    JCheckBox backBox;
    JComboBox drawTypeBox;
    JSpinner xSpinner;
    JSpinner ySpinner;
    JSpinner timeSpinner;
    JSpinner depthSpinner;
    JSpinner alphaSpinner;
    
    ObjPanel(StageData sd, StageObj so) {
        stageObj = so;
    
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.ipadx = 4;
        c.ipady = 4;
        JLabel label;
        
        // Depth is shown in quarter steps because it is stored as an int times 4, so 0.25 maps to
        // 1 stored unit.
        depthSpinner = new JSpinner(new SpinnerNumberModel(0.0, -100.0, 100.0, 0.25));
        label = new JLabel("depth [-100, 100]: ");
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setLabelFor(depthSpinner);
        JLabel unitLabelDepth = new JLabel();
        unitLabelDepth.setLabelFor(depthSpinner);
        c.gridwidth = 1;
        c.weightx = 1.0;
        add(label, c);
        c.weightx = 0.0;
        add(depthSpinner, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(unitLabelDepth, c);
        
        loopBox = new JCheckBox("loop anchor");
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(loopBox, c);
        
        // The range starts at 0..0 and is widened to the last frame index once the object's frames
        // are known.
        animSlider = new JSlider(JSlider.HORIZONTAL, 0, 0);
        animSlider.setMinorTickSpacing(1);
        animSlider.setMajorTickSpacing(5);
        animSlider.setPaintTicks(true);
        animSlider.setSnapToTicks(true);
        animSlider.setPaintLabels(true);
        animSlider.setPaintTrack(true);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        add(animSlider, c);
        
        // The default number model holds an Integer with no bounds; applyView later sets Double
        // values, so listeners read it through Number.
        SpinnerModel model = new SpinnerNumberModel();
        xSpinner = new JSpinner(model);
        label = new JLabel("x: ");
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setLabelFor(xSpinner);
        JLabel unitLabelX = new JLabel("px");
        unitLabelX.setLabelFor(xSpinner);
        c.gridwidth = 1;
        c.weightx = 1.0;
        add(label, c);
        c.weightx = 0.0;
        add(xSpinner, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(unitLabelX, c);
        
        model = new SpinnerNumberModel();
        ySpinner = new JSpinner(model);
        label = new JLabel("y: ");
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setLabelFor(ySpinner);
        JLabel unitLabelY = new JLabel("px");
        unitLabelY.setLabelFor(ySpinner);
        c.gridwidth = 1;
        c.weightx = 1.0;
        add(label, c);
        c.weightx = 0.0;
        add(ySpinner, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(unitLabelY, c);
        
        timeSpinner = new JSpinner(new SpinnerNumberModel());
        ((SpinnerNumberModel)timeSpinner.getModel()).setMinimum(new Integer(0));
        label = new JLabel("time: ");
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setLabelFor(timeSpinner);
        JLabel unitLabelTime = new JLabel("frame");
        unitLabelTime.setLabelFor(timeSpinner);
        c.gridwidth = 1;
        c.weightx = 1.0;
        add(label, c);
        c.weightx = 0.0;
        add(timeSpinner, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(unitLabelTime, c);
        
        backBox = new JCheckBox("back draw");
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(backBox, c);
        
        drawTypeBox = new JComboBox(StageEditor.drawTypeStrings);
        label = new JLabel("draw type: ");
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setLabelFor(drawTypeBox);
        c.gridwidth = 1;
        c.weightx = 1.0;
        add(label, c);
        c.weightx = 0.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(drawTypeBox, c);
        
        alphaSpinner = new JSpinner(new SpinnerNumberModel(100, 0, 100, 1));
        label = new JLabel("alpha [0, 100]: ");
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setLabelFor(alphaSpinner);
        JLabel unitLabelAlpha = new JLabel("%");
        unitLabelAlpha.setLabelFor(alphaSpinner);
        c.gridwidth = 1;
        c.weightx = 1.0;
        add(label, c);
        c.weightx = 0.0;
        add(alphaSpinner, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(unitLabelAlpha, c);
        
        // The initial values below are set before any listener is attached, so loading them does
        // not write back into the object.
        if ( stageObj.stageImage != null ) {
            animSlider.setMaximum(stageObj.stageImage.length - 1);
            loopBox.setSelected(stageObj.loopback <= stageObj.stageImage.length);
            
            // A loopback of at least the frame count is clamped to the count and shown as checked;
            // a smaller one leaves the box unchecked until applyView(0) re-evaluates it.
            if ( stageObj.stageImage.length <= stageObj.loopback ) {
                stageObj.loopback = stageObj.stageImage.length;
                loopBox.setSelected(true);
            }
            else {
                loopBox.setSelected(false);
            }
            
            // back-drawn objects store their depth shifted down by 1024
            int depth = stageObj.depth;
            // Any depth below -512 is treated as back-drawn; for example, a stored -1014 becomes
            // 10 and shows as 2.5.
            if ( depth < -512 ) {
                backBox.setSelected(true);
                depth += 1024;
            }
            depthSpinner.setValue(new Double(depth / 4.0));
        }
        
        animSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                // Moving the slider makes that frame current and refreshes every control from it.
                stageObj.setProgress(animSlider.getValue());
                applyView(animSlider.getValue());
            }
        });
        
        loopBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if ( loopBox.isSelected() ) {
                    // Loopback counts frames from the end, so with 5 frames and the slider at 2 it
                    // becomes 3, matching the check applyView makes.
                    stageObj.loopback = stageObj.stageImage.length - animSlider.getValue();
                }
                else {
                    stageObj.loopback = 0;
                }
            }
        });
        
        backBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if ( backBox.isSelected() ) {
                    // The -512 guard keeps a repeated event from shifting the depth twice in the
                    // same direction.
                    if ( -512 <= stageObj.depth ) { stageObj.depth -= 1024; }
                }
                else {
                    if ( stageObj.depth < -512 ) { stageObj.depth += 1024; }
                }
            }
        });
        
        drawTypeBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // This also fires when applyView sets the index, which writes the same value back
                // into the current frame.
                stageObj.stageImage[animSlider.getValue()].drawType = drawTypeBox.getSelectedIndex();
            }
        });
        
        // positions are stored as 16.16 fixed point
        xSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                // For example, 1.5 px is stored as 98304; a value read back from a stored int
                // round-trips exactly.
                stageObj.stageImage[animSlider.getValue()].x = (int) (((Number)xSpinner.getValue()).doubleValue() * 65536.0);
            }
        });
        
        ySpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                stageObj.stageImage[animSlider.getValue()].y = (int) (((Number)ySpinner.getValue()).doubleValue() * 65536.0);
            }
        });
        
        timeSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                // The model's minimum of 0 keeps the frame time non-negative.
                stageObj.stageImage[animSlider.getValue()].time = ((Number)timeSpinner.getValue()).intValue();
            }
        });
        
        depthSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                if ( backBox.isSelected() ) {
                    // The spinner value is truncated toward zero after scaling, then shifted by
                    // -1024 while the back box is checked, so the object's back-drawn state is
                    // kept.
                    stageObj.depth = (int)(((Number)depthSpinner.getValue()).doubleValue() * 4.0) - 1024;
                }
                else {
                    stageObj.depth = (int)(((Number)depthSpinner.getValue()).doubleValue() * 4.0);
                }
            }
        });
        
        // stored alpha is transparency scaled to 0x100000
        alphaSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                // For example, 100% is stored as 0, 0% as 0x100000, and 50% as 0x80000; 0x100000
                // times 100 still fits in an int.
                stageObj.stageImage[animSlider.getValue()].alpha = 0x100000
                        - ((Number)alphaSpinner.getValue()).intValue() * 0x100000 / 100;
            }
        });
        
        // With no frames, applyView returns at once and the controls keep their defaults.
        applyView(0);
    }
    
    /**
     * Moves the current frame by whole pixels, shifted into 16.16 form, then refreshes the
     * spinners to show the new position.
     */
    final void translate(int px, int py) {
        stageObj.stageImage[animSlider.getValue()].x += px << 16;
        stageObj.stageImage[animSlider.getValue()].y += py << 16;
        applyView(animSlider.getValue());
    }
    
    /**
     * Shows frame progress in every control. The maximum is raised before the value is set so that
     * the slider does not clamp it to an older, smaller range. The slider is moved before the
     * other controls so that the listeners fired by their setValue calls write into the new frame,
     * not the old one.
     */
    final void applyView(int progress) {
        if ( stageObj.stageImage == null || stageObj.stageImage.length <= progress ) { return; }
        
        animSlider.setMaximum(stageObj.stageImage.length - 1);
        animSlider.setValue(progress);
        // The box is checked only when the loopback points exactly at this frame, counted from the
        // end.
        loopBox.setSelected(stageObj.loopback == stageObj.stageImage.length - progress);
        
        drawTypeBox.setSelectedIndex(stageObj.stageImage[progress].drawType);
        xSpinner.setValue(new Double(stageObj.stageImage[progress].x / 65536.0));
        ySpinner.setValue(new Double(stageObj.stageImage[progress].y / 65536.0));
        timeSpinner.setValue(new Integer(stageObj.stageImage[progress].time));
        // Converts back to a whole percent, rounded to nearest by adding half of 0x100000; for
        // example, a stored 0x80000 gives 50.
        alphaSpinner.setValue(new Integer(((0x100000 - stageObj.stageImage[progress].alpha)
                                          * 100 + 0x80000) / 0x100000));
        
        stageObj.setProgress(progress);
    }
    
    /**
     * Returns the frame the slider currently selects.
     */
    final StageImage getNowImage() {
        return stageObj.stageImage[animSlider.getValue()];
    }
    
    /**
     * Inserts a new frame after the current one, carrying the given image's fields; the new frame
     * shares the picture reference but is a separate object, so later edits to it leave the given
     * image unchanged.
     */
    final void addImage(StageImage image) {
        stageObj.addImage(animSlider.getValue() + 1,
                           new StageImage(image.stagePicture,
                                          image.x,
                                          image.y,
                                          image.drawType,
                                          image.alpha,
                                          image.time));
        
        // Moves the view to the frame just inserted.
        applyView(animSlider.getValue() + 1);
    }
    
    /**
     * Inserts a frame showing the given picture right after the current one, inheriting the
     * current frame's position, draw type, alpha and time.
     */
    final void addPicture(StagePicture picture) {
        stageObj.addImage(animSlider.getValue() + 1,
                           new StageImage(picture,
                                          stageObj.stageImage[animSlider.getValue()].x,
                                          stageObj.stageImage[animSlider.getValue()].y,
                                          stageObj.stageImage[animSlider.getValue()].drawType,
                                          stageObj.stageImage[animSlider.getValue()].alpha,
                                          stageObj.stageImage[animSlider.getValue()].time));
        
        applyView(animSlider.getValue() + 1);
    }
    
    final void deletePicture() {
        // The last remaining frame cannot be deleted, so an object always keeps at least one
        // frame.
        if ( stageObj.stageImage.length <= 1 ) { return; }
        
        stageObj.deleteImage(animSlider.getValue());
        // The index is clamped to the new last frame; with 3 frames and the slider at 2, deleting
        // leaves 2 frames and shows frame 1.
        applyView(Math.min(stageObj.stageImage.length - 1, animSlider.getValue()));
    }
    
}
