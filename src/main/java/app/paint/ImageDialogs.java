package app.paint;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

// define class
public class ImageDialogs implements WindowListener, ActionListener {

  // define member variables
  Dialog saveDialog, qualitySaveDialog, textInputDialog, savingDialog, saveFinishedDialog, exitDialog, saveErrorDialog;
  Frame ownerFrame;
  TextField nameField, sizeField;
  Choice styleChoice, fontChoice, orientationChoice, qualityChoice;
  /**
   * Each table holds one row per language, indexed by lang, so lang must be 0 or 1. Both rows must
   * keep the same length and order, because the dialogs address entries by fixed index.
   */
  final static String[][] menuNames = new String[][] {
    new String[] {"All Steps",
      "Undo","Redo","Clear","Max Layer","Freehand","Line",
      "Rectangle","Circle","Box Fill","Circle Fill","Curve",
      "Bucket","Copy","Rotate","Updown","Rightleft",
      "Move","Text","Marquee","Lasso","Wand","Dropper",
    },
    new String[] {"総ステップ数",
      "アンドゥ","リドゥ","全消し","最大レイヤ数","自由曲線","ライン",
      "ボックス","サークル","ボックスフィル","サークルフィル","曲線",
      "バケツ","コピー","拡大回転","上下反転","左右反転",
      "移動","テキスト","ボックス選択","なげ縄","自動選択","スポイト"}};
  final static String[][] brushNames = new String[][] {
    new String[] {"Pencil","Brush","Airbrush","Eraser","Dodge","Burn","Tone 1/4","Tone 1/2","Tone 3/4","Finger","Blur"},
    new String[] {"鉛筆","ブラシ","エアブラシ","消しゴム","覆い焼き","焼き込み","トーン1/4","トーン1/2","トーン3/4","指","ぼかし"}
  };
  /**
   * The dialogs use these labels by position, so an entry reused under two keys appears here
   * twice.
   */
  final static String[][] shortcutLabels = new String[][] {
    new String[] {"Toolbox","Select","Editing","View","None","Undo","Zoom In","Feather","Redo","Zoom Out","Inverse","Dropper","Zoom In / Out","Feather","Dropper","Move","Inverse","Clear","Direct Zoom","Compact Toolbox","Clear","Direct Zoom"},
    new String[] {"ツールボックス","選択","編集","表示","解除","アンドゥ","拡大","再選択","リドゥ","縮小","反転","スポイト","拡大/縮小","再選択","スポイト","移動","反転","全消し","倍率選択","コンパクト化","全消し","倍率選択"}
  };
  final static String[][] tipTexts = new String[][] {
    new String[] {"Other Tips","Vertical","Horizontal","By 1 pixel","Limit to 45 degrees","Regular circle","Regular rectangle","Start from the center","Start from the center","Added to the area","Subtracted from the area","Rotate all","Flip all","Get the alpha channel","Copy with alpha channels"},
    new String[] {"TIPS","垂直移動","水平移動","1ドット移動","45度単位","真円","正方形","中心点から","中心点から","選択領域に追加","選択領域から削除","全画面を回転","全画面を反転","透明度も取得","透明度付きコピー"}
  };
  /**
   * Entry i is paired with tipTexts[lang][i+1] in showShortcuts.
   */
  final static String[][] toolNames = new String[][] {
    new String[] {"Move Tool","Move Tool","Move Tool","Line Tool","Circle Tool","Rectangle Tool","Circle Tool","Rectangle Tool","Select Tool","Select Tool","Rotate Tool","Flip Tool","Dropper Tool","Copy Tool"},
    new String[] {"移動ツール","移動ツール","移動ツール","ラインツール","サークルツール","ボックスツール","サークルツール","ボックスツール","選択ツール","選択ツール","拡大回転ツール","反転ツール","スポイトツール","コピーツール"}
  };
  
  // define member variables
  boolean confirmed;

// viewing shortcuts
public void showShortcuts(int lang,Point point,Dimension size,Frame frame) {

  // make dialog
  // set dialog properties
  Dialog dlgHMI = new Dialog(frame,"Short cut keys",true);
  // The dialog is modal, so show() below blocks until this class's listeners dispose it.
  dlgHMI.setResizable(false);
  dlgHMI.setLayout(new BorderLayout());
  dlgHMI.addWindowListener(this);
  // top
  Container c = new Panel(new GridLayout(6,6));
  c.add(new Label(shortcutLabels[lang][0],Label.LEFT));
  c.add(new Label("",Label.LEFT));
  c.add(new Label("",Label.LEFT));
  c.add(new Label("",Label.LEFT));
  c.add(new Label("",Label.LEFT));
  c.add(new Label("",Label.LEFT));
  c.add(new Label("F: "+menuNames[lang][5],Label.LEFT));
  c.add(new Label("S: "+menuNames[lang][6],Label.LEFT));
  c.add(new Label("C: "+menuNames[lang][7],Label.LEFT));
  c.add(new Label("D: "+menuNames[lang][8],Label.LEFT));
  c.add(new Label("G: "+menuNames[lang][9],Label.LEFT));
  c.add(new Label("H: "+menuNames[lang][10],Label.LEFT));
  c.add(new Label("J: "+menuNames[lang][11],Label.LEFT));
  c.add(new Label("K: "+menuNames[lang][12],Label.LEFT));
  c.add(new Label("[: "+menuNames[lang][13],Label.LEFT));
  c.add(new Label("]: "+menuNames[lang][14],Label.LEFT));
  c.add(new Label(".: "+menuNames[lang][15],Label.LEFT));
  c.add(new Label("/: "+menuNames[lang][16],Label.LEFT));
  c.add(new Label("V: "+menuNames[lang][17],Label.LEFT));
  c.add(new Label("T: "+menuNames[lang][18],Label.LEFT));
  c.add(new Label("M: "+menuNames[lang][19],Label.LEFT));
  c.add(new Label("L: "+menuNames[lang][20],Label.LEFT));
  c.add(new Label("W: "+menuNames[lang][21],Label.LEFT));
  c.add(new Label("I: "+menuNames[lang][22],Label.LEFT));
  c.add(new Label("P: "+brushNames[lang][0],Label.LEFT));
  c.add(new Label("B: "+brushNames[lang][1],Label.LEFT));
  c.add(new Label("A: "+brushNames[lang][2],Label.LEFT));
  c.add(new Label("E: "+brushNames[lang][3],Label.LEFT));
  c.add(new Label("N: "+brushNames[lang][4],Label.LEFT));
  c.add(new Label("O: "+brushNames[lang][5],Label.LEFT));
  c.add(new Label("X: "+brushNames[lang][6],Label.LEFT));
  c.add(new Label("Y: "+brushNames[lang][7],Label.LEFT));
  c.add(new Label("Z: "+brushNames[lang][8],Label.LEFT));
  c.add(new Label("U: "+brushNames[lang][9],Label.LEFT));
  c.add(new Label("R: "+brushNames[lang][10],Label.LEFT));
  dlgHMI.add(c,"North");
  // center
  c = new Panel(new GridLayout(7,3));
  c.add(new Label(shortcutLabels[lang][1],Label.LEFT));
  c.add(new Label(shortcutLabels[lang][2],Label.LEFT));
  c.add(new Label(shortcutLabels[lang][3],Label.LEFT));
  c.add(new Label("Ctrl + D: "+shortcutLabels[lang][4],Label.LEFT));
  c.add(new Label("Ctrl + Z or U "+shortcutLabels[lang][5],Label.LEFT));
  c.add(new Label("Ctrl + L or A "+shortcutLabels[lang][6],Label.LEFT));
  c.add(new Label("Ctrl + F "+shortcutLabels[lang][7],Label.LEFT));
  c.add(new Label("Ctrl + Y or R "+shortcutLabels[lang][8],Label.LEFT));
  c.add(new Label("Ctrl + S "+shortcutLabels[lang][9],Label.LEFT));
  c.add(new Label("Ctrl + G "+shortcutLabels[lang][10],Label.LEFT));
  c.add(new Label("Right Click "+shortcutLabels[lang][11],Label.LEFT));
  c.add(new Label("+/- "+shortcutLabels[lang][12],Label.LEFT));
  c.add(new Label("Ctrl + Shift + D "+shortcutLabels[lang][13],Label.LEFT));
  c.add(new Label("Ctrl + Click "+shortcutLabels[lang][14],Label.LEFT));
  c.add(new Label("Spacebar "+shortcutLabels[lang][15],Label.LEFT));
  c.add(new Label("Ctrl + Shift + I "+shortcutLabels[lang][16],Label.LEFT));
  c.add(new Label("DEL "+shortcutLabels[lang][17],Label.LEFT));
  c.add(new Label("0-9 "+shortcutLabels[lang][18],Label.LEFT));
  c.add(new Label("Ctrl + X "+shortcutLabels[lang][19],Label.LEFT));
  c.add(new Label("BS "+shortcutLabels[lang][20],Label.LEFT));
  c.add(new Label("Ctrl + 0-9 "+shortcutLabels[lang][21],Label.LEFT));
  dlgHMI.add(c,"Center");
  // bottom
  c = new Panel(new GridLayout(8,2));
  c.add(new Label(tipTexts[lang][0],Label.LEFT));
  c.add(new Label("",Label.LEFT));
  c.add(new Label(toolNames[lang][0]+" + Ctrl: "+tipTexts[lang][1],Label.LEFT));
  c.add(new Label(toolNames[lang][1]+" + Alt: "+tipTexts[lang][2],Label.LEFT));
  c.add(new Label(toolNames[lang][2]+" + Cursor keys: "+tipTexts[lang][3],Label.LEFT));
  c.add(new Label(toolNames[lang][3]+" + Shift: "+tipTexts[lang][4],Label.LEFT));
  c.add(new Label(toolNames[lang][4]+" + Shift: "+tipTexts[lang][5],Label.LEFT));
  c.add(new Label(toolNames[lang][5]+" + Shift: "+tipTexts[lang][6],Label.LEFT));
  c.add(new Label(toolNames[lang][6]+" + Alt: "+tipTexts[lang][7],Label.LEFT));
  c.add(new Label(toolNames[lang][7]+" + Alt: "+tipTexts[lang][8],Label.LEFT));
  c.add(new Label(toolNames[lang][8]+" + Shift: "+tipTexts[lang][9],Label.LEFT));
  c.add(new Label(toolNames[lang][9]+" + Alt: "+tipTexts[lang][10],Label.LEFT));
  c.add(new Label(toolNames[lang][10]+" + Control: "+tipTexts[lang][11],Label.LEFT));
  c.add(new Label(toolNames[lang][11]+" + Control: "+tipTexts[lang][12],Label.LEFT));
  c.add(new Label(toolNames[lang][12]+" + Control: "+tipTexts[lang][13],Label.LEFT));
  c.add(new Label(toolNames[lang][13]+" + Shift: "+tipTexts[lang][14],Label.LEFT));
  dlgHMI.add(c,"South");
  // finish opening a dialog
  dlgHMI.pack();
  // define default poistion
  Dimension dlgSize = dlgHMI.getSize();
  // This centres the packed dialog over the given area. For example, point.x = 100, width 800 and
  // dialog width 300 gives x = 100 + 250 = 350. A dialog larger than the area gets a negative
  // offset and starts left of or above point.
  dlgHMI.setLocation(point.x+(size.width-dlgSize.width)/2,point.y+(size.height-dlgSize.height)/2);
  // display a dialog and wait until dialog is disappeared
  dlgHMI.show();

}

// viewing informations of a document
public void showAbout(int lang,Point point,Dimension size,Frame frame,int steps,int undoSteps,int redoSteps,int clearSteps,int value,int[] brushes,int[] tools,int minutes,int seconds) {

  // make dialog
  // set dialog properties
  Dialog dlgHMI = new Dialog(frame,"About this work...",true);
  dlgHMI.setResizable(false);
  dlgHMI.setLayout(new BorderLayout());
  dlgHMI.addWindowListener(this);
  // top
  Container c = new Panel(new FlowLayout());
  c.add(new Label(menuNames[lang][0]+":"+String.valueOf(steps),Label.LEFT));
  c.add(new Label(menuNames[lang][1]+":"+String.valueOf(undoSteps),Label.LEFT));
  c.add(new Label(menuNames[lang][2]+":"+String.valueOf(redoSteps),Label.LEFT));
  c.add(new Label(menuNames[lang][3]+":"+String.valueOf(clearSteps),Label.LEFT));
  c.add(new Label(menuNames[lang][4]+":"+String.valueOf(value),Label.LEFT));
  // Hours and minutes come from the whole-minute count without zero padding, so 125 minutes
  // shows as "2:5:" followed by the seconds as given.
  c.add(new Label(String.valueOf(minutes/60)+":"+String.valueOf(minutes%60)+":"+String.valueOf(seconds),Label.LEFT));
  dlgHMI.add(c,"North");
  // center
  c = new Panel(new GridLayout(7,5));
  // tools[0..16] pair with menuNames[lang][5..21], so tools needs at least 17 entries. The last
  // menu name, index 22, is not counted here.
  c.add(new Label(menuNames[lang][5]+":"+String.valueOf(tools[0]),Label.LEFT));
  c.add(new Label(menuNames[lang][6]+":"+String.valueOf(tools[1]),Label.LEFT));
  c.add(new Label(menuNames[lang][7]+":"+String.valueOf(tools[2]),Label.LEFT));
  c.add(new Label(menuNames[lang][8]+":"+String.valueOf(tools[3]),Label.LEFT));
  c.add(new Label(menuNames[lang][9]+":"+String.valueOf(tools[4]),Label.LEFT));
  c.add(new Label(menuNames[lang][10]+":"+String.valueOf(tools[5]),Label.LEFT));
  c.add(new Label(menuNames[lang][11]+":"+String.valueOf(tools[6]),Label.LEFT));
  c.add(new Label(menuNames[lang][12]+":"+String.valueOf(tools[7]),Label.LEFT));
  c.add(new Label(menuNames[lang][13]+":"+String.valueOf(tools[8]),Label.LEFT));
  c.add(new Label(menuNames[lang][14]+":"+String.valueOf(tools[9]),Label.LEFT));
  c.add(new Label(menuNames[lang][15]+":"+String.valueOf(tools[10]),Label.LEFT));
  c.add(new Label(menuNames[lang][16]+":"+String.valueOf(tools[11]),Label.LEFT));
  c.add(new Label(menuNames[lang][17]+":"+String.valueOf(tools[12]),Label.LEFT));
  c.add(new Label(menuNames[lang][18]+":"+String.valueOf(tools[13]),Label.LEFT));
  c.add(new Label(menuNames[lang][19]+":"+String.valueOf(tools[14]),Label.LEFT));
  c.add(new Label(menuNames[lang][20]+":"+String.valueOf(tools[15]),Label.LEFT));
  c.add(new Label(menuNames[lang][21]+":"+String.valueOf(tools[16]),Label.LEFT));
  // brushes needs at least 11 entries, one per brushNames column.
  c.add(new Label(brushNames[lang][0]+":"+String.valueOf(brushes[0]),Label.LEFT));
  c.add(new Label(brushNames[lang][1]+":"+String.valueOf(brushes[1]),Label.LEFT));
  c.add(new Label(brushNames[lang][2]+":"+String.valueOf(brushes[2]),Label.LEFT));
  c.add(new Label(brushNames[lang][3]+":"+String.valueOf(brushes[3]),Label.LEFT));
  c.add(new Label(brushNames[lang][4]+":"+String.valueOf(brushes[4]),Label.LEFT));
  c.add(new Label(brushNames[lang][5]+":"+String.valueOf(brushes[5]),Label.LEFT));
  c.add(new Label(brushNames[lang][6]+":"+String.valueOf(brushes[6]),Label.LEFT));
  c.add(new Label(brushNames[lang][7]+":"+String.valueOf(brushes[7]),Label.LEFT));
  c.add(new Label(brushNames[lang][8]+":"+String.valueOf(brushes[8]),Label.LEFT));
  c.add(new Label(brushNames[lang][9]+":"+String.valueOf(brushes[9]),Label.LEFT));
  c.add(new Label(brushNames[lang][10]+":"+String.valueOf(brushes[10]),Label.LEFT));
  dlgHMI.add(c,"Center");
  // finish opening a dialog
  dlgHMI.pack();
  // define default poistion
  Dimension dlgSize = dlgHMI.getSize();
  dlgHMI.setLocation(point.x+(size.width-dlgSize.width)/2,point.y+(size.height-dlgSize.height)/2);
  // display a dialog and wait until dialog is disappeared
  dlgHMI.show();

}

// dispose when destructed
protected void finalize() {
  ownerFrame = null;
  saveDialog.dispose();
  qualitySaveDialog.dispose();
  textInputDialog.dispose();
  savingDialog.dispose();
  saveFinishedDialog.dispose();
  exitDialog.dispose();
  saveErrorDialog.dispose();
  nameField = null;
  fontChoice = null;
  styleChoice = null;
  fontChoice = null;
  orientationChoice = null;
  qualityChoice = null;
}

// create the input controls
public void setup(Component owner,boolean[] qualityEnabled,int quality) {

  // initialize components
  nameField = new TextField("",25);
  // The size field starts at 20, which getFontSize accepts.
  sizeField = new TextField("20");
  styleChoice = new Choice();
  orientationChoice = new Choice();
  qualityChoice = new Choice();
  // add items to styles choice
  String[] styleLabels = {"PLAIN","BOLD","ITALIC"};
  for (int i=0; i<styleLabels.length; i++)
    styleChoice.addItem(styleLabels[i]);
  // add items to fonts choice
  fontChoice = new Choice();
  // These are the logical AWT font names, returned as text by getSelectedFont.
  String[] fontLabels = {"TimesRoman","Helvetica","Dialog","Courier"};
  for (int i=0; i<fontLabels.length; i++)
    fontChoice.addItem(fontLabels[i]);
  // add items to orientations choice
  String[] orientationLabels = {"Horizontal","Vertical"};
  for (int i=0; i<orientationLabels.length; i++)
    orientationChoice.addItem(orientationLabels[i]);
  // add the enabled quality values and select the current one
  String[] qualityLabels = {"50","60","70","80","90","100"};
  // j counts only the enabled labels, so it is the item's position inside qualityChoice, not
  // inside qualityLabels. For example, with qualityEnabled = {false,true,true,true,true,true} and quality 70,
  // "70" is at i=2 but is selected as item 1.
  int j = 0;
  for (int i=0; i<qualityLabels.length; i++)
  {
    // qualityEnabled must have at least six entries, one per label; a shorter array throws here. If quality
    // matches no enabled label, the Choice keeps its default first item. If no entry is enabled,
    // the Choice is left empty.
    if (qualityEnabled[i]) {
      qualityChoice.addItem(qualityLabels[i]);
      if (qualityLabels[i].equals(String.valueOf(quality)))
        qualityChoice.select(j);
      ++j;
    }
  }
}

// laying out controls
public void layoutDialog(Dialog dialog,String mssg,int type,String detail) {

  // set dialog properties
  dialog.setResizable(false);
  dialog.setLayout(new BorderLayout());
  dialog.removeWindowListener(this);
  dialog.addWindowListener(this);

  // add a message to a dialog
  if (type == 2) {
    // top
    Container c = new Panel(new FlowLayout());
    c.add(sizeField);
    c.add(new Label("pt",Label.LEFT));
    c.add(fontChoice);
    c.add(styleChoice);
    c.add(orientationChoice);
    dialog.add(c,"North");
    // center
    c = new Panel(new FlowLayout());
    c.add(new Label(mssg,Label.LEFT));
    c.add(nameField);
    dialog.add(c,"Center");
  }
  else if (type == 4) {
    // top
    Container c = new Panel(new GridLayout(0,1));
    c.add(new Label(mssg,Label.CENTER));
    if (detail != null) c.add(new Label(detail,Label.CENTER));
    dialog.add(c,"North");
    // center
    c = new Panel(new FlowLayout());
    c.add(new Label("Image Quality"));
    c.add(qualityChoice);
    dialog.add(c,"Center");
  }
  else {
    // top
    Container c = new Panel(new GridLayout(0,1));
    c.add(new Label(mssg,Label.CENTER));
    if (detail != null) c.add(new Label(detail,Label.CENTER));
    dialog.add(c,"Center");
  }

  // add buttons to a dialog
  if (type != 3) {
    // bottom
    Container c = new Panel(new FlowLayout());
    Button button = new Button("OK");
    c.add(button);
    button.addActionListener(this);
    if (type == 0 || type == 2 || type == 4) {
      Button buttonCancel = new Button("Cancel");
      c.add(buttonCancel);
      buttonCancel.addActionListener(this);
    }
    dialog.add(c,"South");
  }

  // finish updating a dialog
  dialog.pack();
  dialog.pack();

}

// save comfirmation
public boolean showSaveDialog(Point owner,Dimension size,String detail) {

  // layout controls
  saveDialog.removeAll();
  ImageDialogs.this.layoutDialog(saveDialog,"Save this image?",0,detail);

  // center a dialog
  // define default poistion
  Dimension dlgSize = saveDialog.getSize();
  // set placement
  saveDialog.setLocation(owner.x+(size.width-dlgSize.width)/2,owner.y+(size.height-dlgSize.height)/2);
  // display a dialog and wait until dialog is disappeared
  saveDialog.show();

  // return
  return confirmed;

}

// save comfirmation
public boolean showQualitySaveDialog(Point owner,Dimension size,String detail) {

  // layout controls
  qualitySaveDialog.removeAll();
  ImageDialogs.this.layoutDialog(qualitySaveDialog,"Save this image?",4,detail);

  // center a dialog
  // define default poistion
  Dimension dlgSize = qualitySaveDialog.getSize();
  // set placement
  qualitySaveDialog.setLocation(owner.x+(size.width-dlgSize.width)/2,owner.y+(size.height-dlgSize.height)/2);
  // display a dialog and wait until dialog is disappeared
  qualitySaveDialog.show();
  
  // return
  return confirmed;

}

// show the dialog centered and return whether OK was pressed
public boolean showTextInputDialog(Point owner,Dimension size) {

  // center a dialog
  // define default poistion
  Dimension dlgSize = textInputDialog.getSize();
  // set placement
  textInputDialog.setLocation(owner.x+(size.width-dlgSize.width)/2,owner.y+(size.height-dlgSize.height)/2);
  // display a dialog and wait until dialog is disappeared
  textInputDialog.show();

  // return
  return confirmed;

}

// show the dialog centered and return whether OK was pressed
public boolean showSaveFinishedDialog(Point owner,Dimension size) {

  // center a dialog
  // define default poistion
  Dimension dlgSize = saveFinishedDialog.getSize();
  // set placement
  saveFinishedDialog.setLocation(owner.x+(size.width-dlgSize.width)/2,owner.y+(size.height-dlgSize.height)/2);
  // display a dialog and wait until dialog is disappeared
  saveFinishedDialog.show();

  // return
  return confirmed;

}

// show the dialog centered and return whether OK was pressed
public boolean showSavingDialog(Point owner,Dimension size) {

  // center a dialog
  // define default poistion
  Dimension dlgSize = savingDialog.getSize();
  // set placement
  savingDialog.setLocation(owner.x+(size.width-dlgSize.width)/2,owner.y+(size.height-dlgSize.height)/2);
  // display a dialog and wait until dialog is disappeared
  savingDialog.show();

  // return
  return confirmed;

}

// show the dialog centered and return whether OK was pressed
public boolean showExitDialog(Point owner,Dimension size) {

  // center a dialog
  // define default poistion
  Dimension dlgSize = exitDialog.getSize();
  // set placement
  exitDialog.setLocation(owner.x+(size.width-dlgSize.width)/2,owner.y+(size.height-dlgSize.height)/2);
  // display a dialog and wait until dialog is disappeared
  exitDialog.show();

  // return
  return confirmed;

}

// show the dialog centered and return whether OK was pressed
public boolean showSaveErrorDialog(Point owner,Dimension size) {

  // center a dialog
  // define default poistion
  Dimension dlgSize = saveErrorDialog.getSize();
  // set placement
  saveErrorDialog.setLocation(owner.x+(size.width-dlgSize.width)/2,owner.y+(size.height-dlgSize.height)/2);
  // display a dialog and wait until dialog is disappeared
  saveErrorDialog.show();

  // return
  return confirmed;

}

// return size entered, or -1 if it is not a valid size
public int getFontSize() {
  int sz;
  try {
    sz = Integer.parseInt(sizeField.getText());
  }
  catch( NumberFormatException ex ) {
    return -1;
  }
  // Only 1 to 199 counts as a valid size. "0", "200", an empty field and non-numeric text all give
  // -1.
  if (sz > 0 && sz < 200) return sz;
  return -1;
}

// get the text entered
public String getText() {
  return nameField.getText();
}

// get font style selected
public String getSelectedStyle() {
  return styleChoice.getSelectedItem();
}

// get font selected
public String getSelectedFont() {
  return fontChoice.getSelectedItem();
}

// get font orientation selected
public String getSelectedOrientation() {
  return orientationChoice.getSelectedItem();
}

// get quality selected
public String getQuality() {
  return qualityChoice.getSelectedItem();
}

// listen button pressed
public void actionPerformed( ActionEvent e ) {
  
  // Any failure is only printed, and the dialog is then left open.
  try {

    // get the button label
    confirmed = e.getActionCommand().equals("OK");

    // get the clicked button, the panel holding it
    // and the dialog holding that panel.
    Component source = (Component)e.getSource();
    Container parent = source.getParent(); // panel
    // This relies on layoutDialog's structure, where every button sits in a Panel placed straight
    // into the dialog. A button nested deeper would fail this cast. The failure is only printed
    // below, so the dialog would stay open.
    Dialog w = (Dialog)parent.getParent();
    w.dispose();

  }
  catch( Throwable ex ) {
    ex.printStackTrace();
  }

}


// window event listeners

public void windowActivated( WindowEvent e ) {}
public void windowClosed( WindowEvent e ) {}
/**
 * Disposing the window ends the modal show(), so the show method returns false, as for Cancel.
 */
public void windowClosing( WindowEvent e ) {
  confirmed = false;
  e.getWindow().dispose();
}
public void windowDeactivated( WindowEvent e ) {}
public void windowDeiconified( WindowEvent e ) {}
public void windowIconified( WindowEvent e ) {}
public void windowOpened( WindowEvent e ) {}

} // class
