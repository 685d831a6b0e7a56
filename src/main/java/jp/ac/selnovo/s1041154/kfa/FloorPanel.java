/*
 * A Swing form for editing the floor layer of a stage, one animation frame at a time. The slider
 * picks a frame of stageData.floorObj.stageImage, and applyView copies that frame's fields into
 * the spinners, check box and combo box. Each control's listener writes its value back into the
 * frame under the slider, converting between the shown units and the stored fixed-point values.
 * setStageData must be called before the add, delete and getNowImage methods, which dereference
 * stageData without a null check.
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
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// ステージ編集の際に使用するフロアパネルクラス
class FloorPanel extends JPanel {
	/**
	 * Stays null until setStageData is called; every listener and applyView return early while it
	 * or its floorObj is null.
	 */
	StageData stageData; // ステージ画像フレームデータ
	
	// フロアパネルの各Swingコンポーネント
	JSlider animSlider;
	JCheckBox loopBox;
	JComboBox drawTypeBox;
	JSpinner xSpinner, ySpinner, timeSpinner, depthSpinner, viewHeightSpinner, alphaSpinner;
	
	// パネルの初期化
	FloorPanel() {
		super();
		setLayout(new GridBagLayout());
		// One constraints object is reused for all rows: the label takes weightx 1 and right
		// alignment, the control takes weightx 0, and a trailing unit label with REMAINDER ends
		// the row.
		GridBagConstraints con = new GridBagConstraints();
		con.gridwidth = GridBagConstraints.REMAINDER;
		con.fill = GridBagConstraints.HORIZONTAL;
		con.weightx = 1;
		con.weighty = 0;
		con.ipadx = 4;
		con.ipady = 4;
		
		// depth
		depthSpinner = new JSpinner(new SpinnerNumberModel(-100d, -100d, 100d, 0.25d));
		JLabel depthLabel = new JLabel("depth [-100, 100]: ");
		depthLabel.setHorizontalAlignment(JLabel.RIGHT);
		depthLabel.setLabelFor(depthSpinner);
		// This label has no text and only closes the depth row, so the spinner lines up with the
		// rows that have a unit label.
		JLabel depthLabel0 = new JLabel();
		depthLabel0.setLabelFor(depthSpinner);
		con.gridwidth = 1;
		con.weightx = 1;
		add(depthLabel, con);
		con.weightx = 0;
		add(depthSpinner, con);
		con.gridwidth = GridBagConstraints.REMAINDER;
		add(depthLabel0, con);
		
		
		// loopback
		loopBox = new JCheckBox("loop anchor");
		con.weightx = 1;
		con.gridwidth = GridBagConstraints.REMAINDER;
		add(loopBox, con);
		
		// Animスライダー
		animSlider = new JSlider(0, 0);
		animSlider.setMinorTickSpacing(1);
		animSlider.setMajorTickSpacing(5);
		animSlider.setPaintTicks(true);
		animSlider.setSnapToTicks(true);
		animSlider.setPaintLabels(true);
		animSlider.setPaintTrack(true);
		con.gridwidth = GridBagConstraints.REMAINDER;
		con.weightx = 1;
		add(animSlider, con);
		
		//x
		SpinnerNumberModel xModel = new SpinnerNumberModel();
		xSpinner = new JSpinner(xModel);
		JLabel xLabel = new JLabel("x: ");
		xLabel.setHorizontalAlignment(JLabel.RIGHT);
		xLabel.setLabelFor(xSpinner);
		JLabel xLabel0 = new JLabel("px");
		xLabel0.setLabelFor(xSpinner);
		con.gridwidth = 1;
		con.weightx = 1;
		add(xLabel, con);
		con.weightx = 0;
		add(xSpinner, con);
		con.gridwidth = GridBagConstraints.REMAINDER;
		add(xLabel0, con);
		
		//y
		SpinnerNumberModel yModel = new SpinnerNumberModel();
		ySpinner = new JSpinner(yModel);
		JLabel yLabel = new JLabel("y: ");
		yLabel.setHorizontalAlignment(JLabel.RIGHT);
		yLabel.setLabelFor(ySpinner);
		JLabel yLabel0 = new JLabel("px");
		yLabel0.setLabelFor(ySpinner);
		con.gridwidth = 1;
		con.weightx = 1;
		add(yLabel, con);
		con.weightx = 0;
		add(ySpinner, con);
		con.gridwidth = GridBagConstraints.REMAINDER;
		add(yLabel0, con);
		
		//time
		timeSpinner = new JSpinner(new SpinnerNumberModel());
		((SpinnerNumberModel)timeSpinner.getModel()).setMinimum(new Integer(0));
		JLabel timeLabel = new JLabel("time: ");
		timeLabel.setHorizontalAlignment(JLabel.RIGHT);
		timeLabel.setLabelFor(timeSpinner);
		JLabel timeLabel0 = new JLabel("frame");
		timeLabel0.setLabelFor(timeSpinner);
		con.gridwidth = 1;
		con.weightx = 1;
		add(timeLabel, con);
		con.weightx = 0;
		add(timeSpinner, con);
		con.gridwidth = GridBagConstraints.REMAINDER;
		add(timeLabel0, con);
		
		//drawType
		drawTypeBox = new JComboBox(StageEditor.drawTypeStrings);
		JLabel drawTypeLabel = new JLabel("draw type: ");
		drawTypeLabel.setHorizontalAlignment(JLabel.RIGHT);
		drawTypeLabel.setLabelFor(drawTypeBox);
		con.gridwidth = 1;
		con.weightx = 1;
		add(drawTypeLabel, con);
		con.weightx = 0;
		con.gridwidth = GridBagConstraints.REMAINDER;
		add(drawTypeBox, con);
		
		// alpha(透明度)
		alphaSpinner = new JSpinner(new SpinnerNumberModel(100, 0, 100, 1));
		JLabel alphaLabel = new JLabel("alpha [0, 100]: ");
		alphaLabel.setHorizontalAlignment(JLabel.RIGHT);
		alphaLabel.setLabelFor(alphaSpinner);
		JLabel alphaLabel0 = new JLabel("%");
		alphaLabel0.setLabelFor(alphaSpinner);
		con.gridwidth = 1;
		con.weightx = 1;
		add(alphaLabel, con);
		con.weightx = 0;
		add(alphaSpinner, con);
		con.gridwidth = GridBagConstraints.REMAINDER;
		add(alphaLabel0, con);
		
		// viewHeight
		viewHeightSpinner = new JSpinner(new SpinnerNumberModel(104, 0, 224, 1));
		JLabel viewHeightLabel = new JLabel("viewHeight [0, 224]: ");
		viewHeightLabel.setHorizontalAlignment(JLabel.RIGHT);
		viewHeightLabel.setLabelFor(viewHeightSpinner);
		JLabel viewHeightLabel0 = new JLabel("px");
		viewHeightLabel0.setLabelFor(viewHeightSpinner);
		con.gridwidth = 1;
		con.weightx = 1;
		add(viewHeightLabel, con);
		con.weightx = 0;
		add(viewHeightSpinner, con);
		con.gridwidth = GridBagConstraints.REMAINDER;
		add(viewHeightLabel0, con);
		
		// リスナ
		// アニメスライドバーを変更したときのリスナ
		animSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if(stageData != null && stageData.floorObj != null) {
					stageData.floorObj.setProgress(animSlider.getValue());
					applyView(animSlider.getValue());
				}
			}
		});
		
		// ループON/OFFを変更したときのリスナ
		loopBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(stageData != null && stageData.floorObj != null) {
					if(loopBox.isSelected()) {
						// Loopback is counted from the end of the frame array, so with 5 frames
						// and the slider at 2 it becomes 3; applyView checks the box with the same
						// formula.
						stageData.floorObj.loopback = stageData.floorObj.stageImage.length - animSlider.getValue();
					} else {
						stageData.floorObj.loopback = 0;
					}
				}
			}
		});
		
		// 描写モード(drawType)を変更したときのリスナ
		drawTypeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(stageData != null && stageData.floorObj != null) {
					stageData.floorObj.stageImage[animSlider.getValue()]
							.drawType = drawTypeBox.getSelectedIndex();
				}
			}
		});
		
		// xを変更したときのリスナ
		xSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if(stageData != null && stageData.floorObj != null) {
					// Frame positions are 16.16 fixed point, so 1.5 px is stored as 98304.
					stageData.floorObj.stageImage[animSlider.getValue()].x =
							(int)(((Number)xSpinner.getValue()).doubleValue()*0x10000);
				}
			}
		});
		
		// yを変更したときのリスナ
		ySpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if(stageData != null && stageData.floorObj != null) {
					stageData.floorObj.stageImage[animSlider.getValue()].y =
							(int)(((Number)ySpinner.getValue()).doubleValue()*0x10000);
				}
			}
		});
		
		// timeを変更したときのリスナ
		timeSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if(stageData != null && stageData.floorObj != null) {
					stageData.floorObj.stageImage[animSlider.getValue()].time =
							((Number)timeSpinner.getValue()).intValue();
				}
			}
		});
		
		// depthを変更したときのリスナ
		depthSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if(stageData != null && stageData.floorObj != null) {
					// Depth is stored at four times the shown value and copied into both
					// floorObj.depth and stageData.floorDepth, so -12.25 is stored as -49.
					stageData.floorObj.depth = stageData.floorDepth =
							(int)(((Number)depthSpinner.getValue()).doubleValue()*0x04);
				}
			}
		});
		
		// viewHeightを変更したときのリスナ
		viewHeightSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if(stageData == null) return;
				// viewHeight belongs to the stage rather than to the floor, so a floor object is
				// not required.
				stageData.viewHeight = ((Number)viewHeightSpinner.getValue()).intValue();
			}
		});
		
		// alpha(透明度)を変更したときのリスナ
		alphaSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if(stageData != null && stageData.floorObj != null) {
					// Alpha is stored inverted on a scale of 0x100000, so 100% becomes 0 and 25%
					// becomes 1048576 - 262144 = 786432.
					stageData.floorObj.stageImage[animSlider.getValue()].alpha =
							0x100000-((Number)alphaSpinner.getValue()).intValue()*0x100000/100;
				}
			}
		});
		
		// With no data this returns at once, so the controls keep their constructor defaults.
		applyView(0);
	}
	
	// フロアデータの設定
	final void setStageData(StageData stageData) {
		this.stageData = stageData;
		// Returns to frame 0 before the maximum can shrink to the new frame count.
		animSlider.setValue(0);
		viewHeightSpinner.setValue(new Integer(stageData.viewHeight));
		if(stageData.floorObj != null && stageData.floorObj.stageImage != null) {
			animSlider.setMaximum(stageData.floorObj.stageImage.length-1);
			// A loopback of at least the frame count is clamped to the count, the value that
			// applyView treats as checked at frame 0.
			if(stageData.floorObj.stageImage.length <= stageData.floorObj.loopback) {
				stageData.floorObj.loopback = stageData.floorObj.stageImage.length;
				loopBox.setSelected(true);
			} else {
				loopBox.setSelected(false);
			}
			depthSpinner.setValue(new Double(stageData.floorObj.depth/(double)0x04));
		}
		applyView(0);
	}
	
	// 現在のフレームの位置を移動する
	final void translate(int offX, int offY) {
		if(stageData == null || stageData.floorObj == null ||
				stageData.floorObj.stageImage == null) return;
		// Pixel offsets are shifted into 16.16 fixed point to match the stored x and y.
		stageData.floorObj.stageImage[animSlider.getValue()].x += offX<<16;
		stageData.floorObj.stageImage[animSlider.getValue()].y += offY<<16;
		applyView(animSlider.getValue());
	}
	
	// コントロールパネルにデータを表示
	final void applyView(int animPoint) {
		// Also rejects an animPoint past the last frame.
		if(stageData == null || stageData.floorObj == null ||
				stageData.floorObj.stageImage == null ||
				stageData.floorObj.stageImage.length <= animPoint) return;
		depthSpinner.setValue(new Double(stageData.floorObj.depth/(double)0x04));
		// The maximum is set before the value because JSlider clamps the value to its range; with
		// a maximum of 0, setValue(3) would land on 0.
		animSlider.setMaximum(stageData.floorObj.stageImage.length-1);
		// The slider must be moved first, because each setValue below fires that control's
		// listener, which writes the shown value back into the frame under the slider.
		animSlider.setValue(animPoint);
		loopBox.setSelected(stageData.floorObj.loopback ==
				(stageData.floorObj.stageImage.length-animPoint));
		drawTypeBox.setSelectedIndex(stageData.floorObj.stageImage[animPoint].drawType);
		xSpinner.setValue(new Double(stageData.floorObj.stageImage[animPoint].x/(double)0x10000));
		ySpinner.setValue(new Double(stageData.floorObj.stageImage[animPoint].y/(double)0x10000));
		timeSpinner.setValue(new Integer(stageData.floorObj.stageImage[animPoint].time));
		// Adding 0x80000, half of 0x100000, rounds to the nearest percent: alpha 786432 gives
		// (262144*100 + 524288)/1048576 = 25.5, truncated to 25.
		alphaSpinner.setValue(new Integer(((0x100000-stageData.floorObj.stageImage[animPoint].alpha)*100+0x80000)/0x100000));
		stageData.floorObj.setProgress(animSlider.getValue());
	}
	
	// 現在のFrameデータの取得を行う
	final StageImage getNowImage() {
		// Assumes setStageData has already run.
		if(stageData.floorObj == null) return null;
		return stageData.floorObj.stageImage[animSlider.getValue()];
	}
	
	// StageImageを追加する
	final void addImage(StageImage stageImage) {
		if(stageData.floorObj == null) {
			// The first frame creates the floor object with depth -400, shown as -100 in the depth
			// spinner; floorDepth is kept equal to it.
			stageData.floorObj = new StageFloorObj(
					new StageImage(stageImage.stagePicture, stageImage.x,
					stageImage.y, stageImage.drawType, stageImage.alpha,
					stageImage.time), -400, 1);
			stageData.floorDepth = -400;
			applyView(0);
		} else {
			// Inserts a copy after the current frame and then selects it.
			stageData.floorObj.addImage(animSlider.getValue()+1, new StageImage(
					stageImage.stagePicture, stageImage.x, stageImage.y,
					stageImage.drawType, stageImage.alpha, stageImage.time));
			applyView(animSlider.getValue()+1);
		}
	}
	
	// StagePictureから追加する
	final void addPicture(StagePicture stagePicture) {
		if(stageData.floorObj == null) {
			// A first frame starts at 0,0 with draw type 0, alpha 0 (fully opaque) and time 10.
			stageData.floorObj = new StageFloorObj(
					new StageImage(stagePicture, 0, 0, 0, 0, 10),
					-400, 1);
			stageData.floorDepth = -400;
			applyView(0);
		} else {
			// A later frame inherits position, draw type, alpha and time from the current frame.
			stageData.floorObj.addImage(animSlider.getValue()+1, new StageImage(
					stagePicture, stageData.floorObj.stageImage[animSlider.getValue()].x, 
					stageData.floorObj.stageImage[animSlider.getValue()].y,
					stageData.floorObj.stageImage[animSlider.getValue()].drawType,
					stageData.floorObj.stageImage[animSlider.getValue()].alpha,
					stageData.floorObj.stageImage[animSlider.getValue()].time));
			applyView(animSlider.getValue()+1);
		}
	}
	
	// 現在のFrameを削除する
	final void deletePicture() {
		// At least one frame is always kept.
		if(stageData.floorObj == null || stageData.floorObj.stageImage.length <= 1) return;
		stageData.floorObj.deleteImage(animSlider.getValue());
		// Keeps the index in range: with 3 frames and frame 2 selected, the deletion leaves 2
		// frames and selects min(1, 2) = 1.
		applyView(Math.min(stageData.floorObj.stageImage.length-1, animSlider.getValue()));
	}
}
