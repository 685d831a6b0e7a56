/*
 * Builds the Swing panel that sets the stage size and controls animation playback in the stage
 * editor. Each size spinner writes its value into both the current StageData and the static
 * KfAlpha stage dimensions, then adjusts the editor's scrollbar range and view offset. The STOP
 * and PAUSE/PLAY buttons drive the shared isPlaying flag. The listeners dereference stageData, so
 * setStageData has to run before the user touches any control.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ViewPanel extends JPanel {
	/*definition*/
	StageData stageData;
	JSpinner widthSpinner;
	JSpinner heightSpinner;
	int backwidth;
	int backheight;
	
	/**
	 * Starts true and is set true again by setStageData; STOP forces it false and PAUSE/PLAY flips
	 * it.
	 */
	boolean isPlaying = true;
	
	ViewPanel(final StageEditor stageEditor){
		
		setLayout(new GridBagLayout()); 
		GridBagConstraints gbc = new GridBagConstraints(); 
		gbc.gridwidth=GridBagConstraints.REMAINDER; 
		gbc.fill=GridBagConstraints.HORIZONTAL; 
		gbc.weightx=0.0; 
		gbc.weighty=0.0; 
		JLabel label1 = new JLabel("Stage size: "); 
		add(label1, gbc);
		
		gbc.gridwidth=1;
		// Width may range from 320 to 6400 and height from 240 to 2400, so the stage is never
		// smaller than the 320x240 view that the listeners below assume.
		widthSpinner = new JSpinner(new SpinnerNumberModel(640,320,6400,1));
		heightSpinner = new JSpinner(new SpinnerNumberModel(240,240,2400,1));
		JLabel l1 = new JLabel("px x ");
		l1.setLabelFor(widthSpinner);
		JLabel l2 = new JLabel("px");
		l2.setLabelFor(heightSpinner);
		add(widthSpinner,gbc);
		add(l1,gbc);
		add(heightSpinner,gbc);
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		add(l2,gbc);
		
		/*give the part of Animation control */
		JLabel label3 = new JLabel("Animation:"); 
		label3.setVerticalAlignment(SwingConstants.CENTER); 
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		gbc.fill=GridBagConstraints.HORIZONTAL; 
		gbc.weightx=1.0; 
		gbc.weighty=0.0; 
		gbc.ipadx=4; 
		gbc.ipady=4; 
		add(label3, gbc);
		gbc.gridwidth=1 ;
		gbc.fill=GridBagConstraints.NONE ;
		gbc.weightx=0.0 ;
		gbc.weighty=0.0 ;
		gbc.ipadx=0 ;
		gbc.ipady=4 ;
		JButton rewindButton = new JButton("STOP");
		rewindButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Calls init on the stage data and also stops playback, so a later PAUSE/PLAY
				// resumes from that reset state.
				stageData.init();//消去
				isPlaying = false;
			}
		});
		add(rewindButton,gbc);
		
		JButton  playButton= new JButton("PAUSE/PLAY");
		playButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				isPlaying = !isPlaying;
			}
		});
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		gbc.fill=GridBagConstraints.HORIZONTAL; 
		gbc.anchor=GridBagConstraints.WEST;
		add(playButton,gbc);
		l2.setLabelFor(playButton);
		/************************************/
		widthSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				stageData.width = KfAlpha.stageWIDTH = ((Number)widthSpinner.getValue()).intValue();
				stageEditor.horizontalbar.setMaximum(KfAlpha.stageWIDTH);//バーの長さ調整
				// Centres the 320-pixel view horizontally; for example, a width of 640 gives
				// (640-320)/2 = 160.
				stageEditor.viewX = (KfAlpha.stageWIDTH - 320)/2;//右左真ん中をセット
				backwidth = KfAlpha.stageWIDTH;
			}
		});
		heightSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				stageData.height = KfAlpha.stageHEIGHT = ((Number)heightSpinner.getValue()).intValue();
				// Uses a negative minimum, so a height of 480 gives a range starting at -240, and
				// the view is reset to the top.
				stageEditor.verticalbar.setMinimum(240-KfAlpha.stageHEIGHT);//バーの長さ調整
				stageEditor.viewY = 0;
				backheight = KfAlpha.stageHEIGHT;
			}
		});
	}
	
	final void setStageData(StageData stageData){
		this.stageData = stageData;
		isPlaying = true;
		backwidth = stageData.width;
		backheight = stageData.height;
		// Setting a changed value fires the change listeners, which is why stageData is assigned
		// first.
		widthSpinner.setValue(new Integer(stageData.width));
		heightSpinner.setValue(new Integer(stageData.height));
	}
	
	
}
