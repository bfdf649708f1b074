import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JColorChooser;
import javax.swing.JOptionPane;

//=====================================================================================
/**
 * Listener for all key events for ORTHO.
 */
class OrthoKeyListener implements KeyListener {
//-----------------------------------------------------------------------------------

  /**
   * The <code>Ortho</code> object for communicating with the package.
   */
  final Metric ortho;

//-----------------------------------------------------------------------------------
  /**
   * Constructor.
   * @param theOrtho the owning <code>Ortho</code>
   */
  OrthoKeyListener(Metric theOrtho){
  //-----------------------------------------------------------------------------------

    ortho = theOrtho;

  }

  /**
   * Handles character keys only. Arrow keys and DELETE have no character and come through
   * keyPressed.
   */
  @Override
  public void keyTyped(KeyEvent ke){
  //-----------------------------------------------------------------------------------
  // Process keystrokes.  (These are <I>not</I> for the arrow/page-up/page-down capslock/shift/etc.
  //-----------------------------------------------------------------------------------

    int i, imine;
    char key = ke.getKeyChar();

    if(key=='a'){
      StringBuffer sb = new StringBuffer();
      sb.append("a    Show this menu\n");
      sb.append("b    Reduce ALL material color density by 5% (but no lower than 5%)\n");
      sb.append("B    Increase ALL material color density by 5% (but no higher than 100%)\n");
      sb.append("c    Add/remove colors\n");
      sb.append("d    Change the units between cm and ft\n");
      sb.append("e\n");
      sb.append("f\n");
      sb.append("g    Show global unit\n");
      sb.append("h\n");
      sb.append("i    Show automatically generated dimensions\n");
      sb.append("j    Hide/Show dimensions\n");
      sb.append("J    Permanently remove dimensions\n");
      sb.append("k\n");
      sb.append("l    For the cell pointed to ==> Adjust color\n");
      sb.append("m    For the cell pointed to ==> Show the CSAS5 material line\n");
      sb.append("n    Toggle to next drawn line/arrow\n");
      sb.append("N    Toggle to previous drawn line/arrow\n");
      sb.append("o    Delete the current drawn line/arrow\n");
      sb.append("p    Make the current drawn line/arrow permanent\n");
      sb.append("q\n");
      sb.append("r    Read the measurements and colors from a saved file\n");
      sb.append("s    Turn snap on/off\n");
      sb.append("t    Toggle between lines being dimensions or materials\n");
      sb.append("u    Show the unit number being pointed to\n");
      sb.append("v\n");
      sb.append("w    Write the measurements and colors to a saved file\n");
      sb.append("x    Toggle between (x,y)=>(x,z)=>(y,z) views\n");
      sb.append("y    Show the next unit\n");
      sb.append("Y    Show the previous unit\n");
      sb.append("z    Recover the last measurement erased by an 'o'\n");
      sb.append("left-arrow    Move point of view to the left (i.e., move object to the right)\n");
      sb.append("right-arrow   Move point of view to the right\n");
      sb.append("up-arrow      Move point of view up\n");
      sb.append("down-arrow    Move point of view down\n");
      sb.append("              (For all arrows, if a drawn line/arrow is selected (red), its message will move)\n");
      sb.append("              (For all arrows, pressing the SHIFT key makes the move larger\n");
      sb.append("ctrl-up-arrow Zoom in\n");
      sb.append("ctrl-dn-arrow Zoom out\n");
      JOptionPane.showMessageDialog(null,"\n\n"+sb.toString(),"Guide to keystrokes",JOptionPane.INFORMATION_MESSAGE);
    }
    if(key=='b'){
      // For all materials, reduce the colors 5%.  NOT below 5%
      ortho.changeAlpha(-0.05);
    }
    if(key=='B'){
      // For all materials, increase the colors 5%. NOT above 100%
      ortho.changeAlpha(0.05);
    }
    if(key=='c'){
      ortho.outline = !ortho.outline;
    }
    if(key=='d'){
      // cycle the measurement format
      if(ortho.drawnLine!=null){
        // there is a drawn line being adjusted.
        ortho.drawnLine.measure++;
        // The measure index cycles through measureArray; with a length of 3 it goes 0, 1, 2, 0.
        if(ortho.drawnLine.measure>=ortho.measureArray.length)ortho.drawnLine.measure = 0;
      }else{
        // change all dimension lines of this unit and orientation
        for(i=0;i<ortho.draw.size();i++){
          DrawnLine dl = ortho.draw.get(i);
          // Only lines of the current unit and orientation change format.
          if(dl.unit==ortho.iunit && dl.orient==ortho.iorient){
            dl.measure++;
            if(dl.measure>=ortho.measureArray.length)dl.measure = 0;
          }
        }
      }
    }
    if(key=='i'){
      // insert the dimensions, with arrow drawing turned off meanwhile.
      boolean b = ortho.drawingArrow;
      ortho.drawingArrow = false;
      ortho.currentView.insertDimensions();
      // Restoring the saved flag keeps the user's 't' setting unchanged after the insert.
      ortho.drawingArrow = b;
    }
    if(key=='j'){
      // hide/show all dimension lines
      ortho.showDimensions = !ortho.showDimensions;
      ortho.repaint();
    }
    if(key=='J'){
      ortho.currentView.removeDimensions();
      ortho.repaint();
    }
    if(key=='l'){
      // Material color change.
      imine = ortho.mouseMaterial();
      // Material numbers index colors and original.
      i = imine;
      Color chosenColor = JColorChooser.showDialog(null,"Choose Color for material " + imine,ortho.colors[i]);
      if(chosenColor!=null){
        ortho.colors[i] = chosenColor;
        // original keeps the chosen RGB; it is what 'w' writes as the color record.
        float[] f = ortho.colors[i].getComponents(null);
        ortho.original[i][0] = f[0];
        ortho.original[i][1] = f[1];
        ortho.original[i][2] = f[2];
      }
    }
    if(key=='m'){
      imine = -1;
      try{
        imine = ortho.mouseMaterial();
        StringBuffer sb = new StringBuffer();
        // Material 0 is reported as void. A mouse position that gives no parsable material ends up
        // in the catch below.
        if(imine==0){
          sb.append("Void \n");
        }else{
          Material mat = ortho.oktoc.findMaterialByNumber(imine);
          for(i=0;i<mat.matLines.size();i++){
            MaterialLine ml = mat.matLines.get(i);
            if(ml.material==imine){
              sb.append(ml.line+"\n");
            }
          }
        }
        JOptionPane.showMessageDialog(null, "\n\n"+sb.toString(),"Description for material "+ortho.mouseMaterial(), JOptionPane.INFORMATION_MESSAGE);
      }catch(Exception e){
        JOptionPane.showMessageDialog(null, "(No material at that point)","No material", JOptionPane.INFORMATION_MESSAGE);
      }
    }
    if(key=='n'){
      // Cycles to the next line in this orientation
      // Pull out the red line and write it as blue.
      if(ortho.debug)ortho.screen.ffln(" Cycle forward");
      if(ortho.drawnLine!=null){
        ortho.drawnLine.color = Color.blue;
        // The selected line is kept out of draw while it is red. Appending it puts it back, and
        // resetting dlcount to -1 makes the search below start at index 0.
        ortho.draw.add(ortho.drawnLine);
        ortho.dlcount = -1;
      }
      // Count how many in this orientation
      int countMine = 0;
      for(int ii=0;ii<ortho.draw.size();ii++){
        if(ortho.draw.get(ii).orient==ortho.iorient)countMine++;
      }
    

      if(ortho.debug)ortho.screen.ffln(" countMine is " + countMine);
      if(countMine>0){
        // Find the next one.  But if we put the red one back, we might get the same number.
        // Increment and check again.
        ortho.dlcount++;
        if(ortho.dlcount>=ortho.draw.size())ortho.dlcount = 0;
        if(ortho.debug)ortho.screen.ffln(" checking draw " + ortho.dlcount);
        // This loop ends only because countMine>0 guarantees that some entry has this orientation.
        while(ortho.draw.get(ortho.dlcount).orient!=ortho.iorient){
          ortho.dlcount++;
          if(ortho.dlcount>=ortho.draw.size())ortho.dlcount=0;
          if(ortho.debug)ortho.screen.ffln(" checking draw " + ortho.dlcount);
        }
        if(ortho.debug)ortho.screen.ffln(" Next one in this orientation is " + ortho.dlcount);
        ortho.drawnLine = ortho.draw.get(ortho.dlcount);
        ortho.drawnLine.color = Color.red;
        ortho.lastDrawRemoved = ortho.draw.get(ortho.dlcount);
        // Removing the chosen line from draw keeps it from being drawn twice. Later indices shift
        // down by one, which is why dlcount is rechecked against the size on the next press.
        ortho.draw.remove(ortho.dlcount);
      }
    }
    if(key=='N'){
      // Cycles to the previous line in this orientation
      // Pull out the red line and write it as blue.
      if(ortho.debug)ortho.screen.ffln(" Cycle backwards");
      if(ortho.drawnLine!=null){
        ortho.drawnLine.color = Color.blue;
        // Inserting at the front and setting dlcount to -1 makes the decrement below wrap to the
        // last index, so the backward search starts from the end.
        ortho.draw.add(0,ortho.drawnLine);
        ortho.dlcount = -1;
      }
      // Count how many in this orientation
      int countMine = 0;
      for(int ii=0;ii<ortho.draw.size();ii++){
        if(ortho.draw.get(ii).orient==ortho.iorient)countMine++;
      }

      if(ortho.debug)ortho.screen.ffln(" countMine is " + countMine);
      if(countMine>0){
        // Find the previous one.  But if we put the red one back, we might get the same number.
        // Decrement and check again.
        ortho.dlcount--;
        if(ortho.dlcount<0)ortho.dlcount = ortho.draw.size()-1;
        if(ortho.debug)ortho.screen.ffln(" checking draw " + ortho.dlcount);
        // This loop ends because countMine>0 guarantees at least one entry with this orientation.
        while(ortho.draw.get(ortho.dlcount).orient!=ortho.iorient){
          ortho.dlcount--;
          if(ortho.dlcount<0)ortho.dlcount=ortho.draw.size()-1;
          if(ortho.debug)ortho.screen.ffln(" checking draw " + ortho.dlcount);
        }
        if(ortho.debug)ortho.screen.ffln(" Previous one in this orientation is " + ortho.dlcount);
        ortho.drawnLine = ortho.draw.get(ortho.dlcount);
        ortho.drawnLine.color = Color.red;
        ortho.lastDrawRemoved = ortho.draw.get(ortho.dlcount);
        ortho.draw.remove(ortho.dlcount);
      }
    }
    if(key=='o'){
      // Removes the last drawn line
      if(ortho.drawnLine!=null){
        // The selected line is already out of draw, so dropping the reference discards it.
        ortho.drawnLine = null;
      }else if(ortho.draw.size()>0){
        // Remembered so that 'z' can put it back. Only the most recent removal is kept.
        ortho.lastDrawRemoved = ortho.draw.get(ortho.draw.size()-1);
        ortho.draw.remove(ortho.draw.size()-1);
      }
    }
    if(key=='p'){
      if(ortho.drawnLine!=null){
        // if there is a drawn line going, stop tracking it.
        ortho.drawnLine.color = Color.blue;
        ortho.draw.add(ortho.drawnLine);
        ortho.drawnLine = null;
      }
    }
    if(key=='r'){
      // read an old ortho file
      ortho.maybeReadMetricFile();
    }
    if(key=='s'){
      // snap on/off
      ortho.snap = !ortho.snap;
    }
    if(key=='t'){
      ortho.drawingArrow = !ortho.drawingArrow;
    }
    if(key=='u'){
      // show the unit number being pointed to
      try{
        JOptionPane.showMessageDialog(null, "\n\nPointing to unit " + ortho.mouseUnit(),"Pointed unit", JOptionPane.INFORMATION_MESSAGE);
      }catch(Exception e){
        JOptionPane.showMessageDialog(null, "(No unit at that point)","No unit", JOptionPane.INFORMATION_MESSAGE);
      }
    }
    if(key=='w'){   // write the file
      int confirm;
      String newName;
      // Commit the selected line first so that it is included in the written draw section.
      if(ortho.drawnLine!=null){
        // if there is a drawn line going, stop tracking it.
        ortho.drawnLine.color = Color.blue;
        ortho.draw.add(ortho.drawnLine);
        ortho.drawnLine = null;
      }
      try{
        boolean proceed = false;
        confirm = 0;
        confirm = JOptionPane.showConfirmDialog(null, "\n\n Do you want to write the measurements data to " + ortho.latestTitle + ".ortho?","Writing measurment data",JOptionPane.YES_NO_CANCEL_OPTION);
        newName = ortho.latestTitle + ".ortho";
        // YES keeps latestTitle. NO asks for a new name, and a blank name cancels. CANCEL leaves
        // proceed false.
        if(confirm==JOptionPane.YES_OPTION)proceed = true;
        if(confirm==JOptionPane.NO_OPTION){
          String inputName = JOptionPane.showInputDialog("Input the name of the file (.ortho will be added).\n\n LEAVE BLANK TO CANCEL.");
          if(inputName!=null && inputName.length()>0){ // null: the prompt was cancelled
            newName = inputName + ".ortho";
            ortho.latestTitle = inputName;
            proceed = true;
          }
        }
        if(!proceed){
          ortho.screen.ffln(" Cancelled");
        }else try(LimitedPrintStream myOut = new LimitedPrintStream(newName)){ // closed at the end, also on an error
          // The section labels and their order (a, b, c, d, draw, arrowMessages, colors, bright)
          // make up the .ortho layout. Keep them in step with whatever reads these files.
          myOut.ffln("a = ");
          for(i=0;i<ortho.oktoc.units.size();i++){
            // One row per unit, with one value for each of the three orientation indices.
            myOut.ffln(" @f.fffff @f.fffff @f.fffff ",ortho.aold[i][0],ortho.aold[i][1],ortho.aold[i][2]);
          }
          myOut.ffln("b = ");
          for(i=0;i<ortho.oktoc.units.size();i++){
            myOut.ffln(" @f.fffff @f.fffff @f.fffff ",ortho.bold[i][0],ortho.bold[i][1],ortho.bold[i][2]);
          }
          myOut.ffln("c = ");
          for(i=0;i<ortho.oktoc.units.size();i++){
            myOut.ffln(" @f.fffff @f.fffff @f.fffff ",ortho.cold[i][0],ortho.cold[i][1],ortho.cold[i][2]);
          }
          myOut.ffln("d = ");
          for(i=0;i<ortho.oktoc.units.size();i++){
            myOut.ffln(" @f.fffff @f.fffff @f.fffff ",ortho.dold[i][0],ortho.dold[i][1],ortho.dold[i][2]);
          }
          myOut.ffln("draw = ");
          for(i=0;i<ortho.draw.size();i++){
            (ortho.draw.get(i)).write(myOut);
          }
          myOut.ffln("arrowMessages = ");
          for(i=0;i<ortho.draw.size();i++){
            DrawnLine dl = ortho.draw.get(i);
            // Each message is written on a single quoted line, with its line breaks as a literal
            // backslash-n. Every piece gets one, so "A\nB" is written as 'A\nB\n'.
            myOut.print("\'");
            String[] sa = dl.arrowMessage.split("\n");
            for(String s:sa){
              myOut.print(s);
              myOut.print("\\n");
            }
            myOut.println("\'");
          }
          myOut.ffln("colors = ");
          for(int k=0;k<ortho.colors.length;k++){
            ortho.colors[k].getComponents(null);
            // The RGB values come from original, and alpha is always written as 1.0.
            myOut.ffln(" @.fffff @.fffff @.fffff @.fffff", ortho.original[k][0], ortho.original[k][1], ortho.original[k][2], 1.0f);
          }
          myOut.ffln("bright = "+ortho.bright);
          if(myOut.checkError())throw new Exception("Could not write "+newName);
        }
      }catch(Exception e){
        JOptionPane.showMessageDialog(null, "\n\n"+e,"The measurements file was not written", JOptionPane.INFORMATION_MESSAGE);
      }
    }
    if(key=='x'){
      // toggle orientation
      ortho.iorient++;
      // The orientation index wraps through orientArray, matching the x,y / x,z / y,z cycle in the
      // menu.
      if(ortho.iorient>=ortho.orientArray.length)ortho.iorient = 0;
      // Any selected line is dropped, not returned to draw, when the orientation changes.
      ortho.drawnLine = null;
      ortho.orient = ortho.orientArray[ortho.iorient];
      try{
        // Views are created on demand and cached per unit and orientation.
        if(ortho.view[ortho.iunit][ortho.iorient]==null){
          ortho.view[ortho.iunit][ortho.iorient] = new View2D(ortho,ortho.orient,ortho.currentUnit);
        }
        ortho.currentView = ortho.view[ortho.iunit][ortho.iorient];
        // A stored value above -999999.0 means this unit and orientation already has a saved
        // a,b,c,d. Otherwise the view is normalized from scratch.
        if(ortho.aold[ortho.iunit][ortho.iorient]>-999999.0){
          // use the old values instead of normalizing.
          ortho.a = ortho.aold[ortho.iunit][ortho.iorient];
          ortho.b = ortho.bold[ortho.iunit][ortho.iorient];
          ortho.c = ortho.cold[ortho.iunit][ortho.iorient];
          ortho.d = ortho.dold[ortho.iunit][ortho.iorient];
          if(ortho.debug)ortho.screen.ffln("  Using previous a,b,c,d");
        }else{
          if(ortho.debug)ortho.screen.ffln(" renormalizing");
          ortho.currentView.normalize();
        }
      }catch(Exception e){
        JOptionPane.showMessageDialog(null, "\n\nError","Some sort of error in 'x' option", JOptionPane.INFORMATION_MESSAGE);
        e.printStackTrace(ortho.screen);
      }
    }
    if(key=='y' || key=='Y' || key=='g'){
      // keys to go to other view.
      if(key=='y'){
        ortho.iunit++;
        // The unit index wraps in both directions over ortho.oktoc.units.
        if(ortho.iunit>=ortho.oktoc.units.size())ortho.iunit = 0;
        ortho.currentUnit = ortho.oktoc.units.get(ortho.iunit);
        // If the global unit also appears at a non-zero index, it is stepped over; it is reached
        // through 'g'. Only one extra step is taken.
        if(ortho.iunit!=0 && ortho.currentUnit==ortho.oktoc.globalUnit){
          ortho.iunit++;
          if(ortho.iunit>=ortho.oktoc.units.size())ortho.iunit = 0;
          ortho.currentUnit = ortho.oktoc.units.get(ortho.iunit);
        }
      }
      if(key=='Y'){
        ortho.iunit--;
        if(ortho.iunit<0)ortho.iunit = ortho.oktoc.units.size()-1;
        ortho.currentUnit = ortho.oktoc.units.get(ortho.iunit);
        if(ortho.iunit!=0 && ortho.currentUnit==ortho.oktoc.globalUnit){
          ortho.iunit--;
          if(ortho.iunit<0)ortho.iunit = ortho.oktoc.units.size()-1;
          ortho.currentUnit = ortho.oktoc.units.get(ortho.iunit);
        }
      }
      if(key=='g'){
        ortho.iunit = ortho.oktoc.units.indexOf(ortho.oktoc.globalUnit);
        ortho.currentUnit = ortho.oktoc.units.get(ortho.iunit);
      }
      if(ortho.debug)ortho.screen.ffln("\n Changing to unit "+ortho.iunit+" "+ortho.currentUnit.name);
      try{
        // Unlike 'x', this always builds a new view and does not store it in view[][].
        ortho.currentView = new View2D(ortho,ortho.orient,ortho.currentUnit);
        if(ortho.aold[ortho.iunit][ortho.iorient]>-999999.0){
          // use the old values instead of normalizing.
          ortho.a = ortho.aold[ortho.iunit][ortho.iorient];
          ortho.b = ortho.bold[ortho.iunit][ortho.iorient];
          ortho.c = ortho.cold[ortho.iunit][ortho.iorient];
          ortho.d = ortho.dold[ortho.iunit][ortho.iorient];
          if(ortho.debug)ortho.screen.ffln("  Using previous a,b,c,d");
        }else{
          if(ortho.debug)ortho.screen.ffln(" renormalizing");
          ortho.currentView.normalize();
        }
      }catch(Exception e){
      }
      ortho.repaint();
    }
    if(key=='z'){
      // undo 'o'
      if(ortho.lastDrawRemoved!=null){
        ortho.lastDrawRemoved.color = Color.blue;
        ortho.draw.add(ortho.lastDrawRemoved);
      }
      // Cleared so that a second 'z' cannot add the same line again.
      ortho.lastDrawRemoved = null;
    }

    // A single repaint covers every key handled above.
    ortho.repaint();
  }

  /**
   * Handles keys by key code, which is how arrows and DELETE arrive. SHIFT enlarges view moves,
   * and CONTROL turns up/down into zoom.
   */
  @Override
  public void keyPressed(KeyEvent ke){
  //----------------------------------------------------------------------------------- 
  // Process keystrokes such as the arrow keys and delete, with shift/control modifiers.
  //-----------------------------------------------------------------------------------  

    int i;
    double adj = 1;

    int key = ke.getKeyCode();
    boolean shiftee = false;
    boolean controlee = false; 
    if(ke.isShiftDown())shiftee = true;
    if(ke.isControlDown())controlee = true;

    // DELETE button
    if(key==KeyEvent.VK_DELETE){
      if(ortho.drawnLine!=null){
        // if there is a drawn line going, stop tracking it.
        ortho.drawnLine = null;
      }else if(ortho.draw.size()>0){
        // Delete the last drawing
        ortho.lastDrawRemoved = ortho.draw.get(ortho.draw.size()-1);
        ortho.draw.remove(ortho.draw.size()-1);
      }
    }

    // Left arrow
    if(key==KeyEvent.VK_LEFT){
        if(ortho.drawnLine==null){
          if(shiftee){
            // With SHIFT the view moves 50 pixels instead of 5.
            ortho.b += 50;
            ortho.bold[ortho.iunit][ortho.iorient] = ortho.b;
          }else{
            // if no drawn lines are being manipulated, move around the view
            ortho.b += 5;
            ortho.bold[ortho.iunit][ortho.iorient] = ortho.b;
          }
          ortho.aold[ortho.iunit][ortho.iorient] = ortho.a;
          ortho.bold[ortho.iunit][ortho.iorient] = ortho.b;
          ortho.cold[ortho.iunit][ortho.iorient] = ortho.c;
          ortho.dold[ortho.iunit][ortho.iorient] = ortho.d;
        }else{
          if(shiftee){
            // The message position is in drawing units, so pixels are divided by a. With a=2, 5
            // pixels is 2.5 units. With SHIFT the message moves only 1 pixel.
            ortho.drawnLine.xmess -= 1/ortho.a;
          }else{
            // if a drawn line is being manipulated, move around the message
            ortho.drawnLine.xmess -= 5/ortho.a;
          }
        }
    }
    // Right arrow
    if(key==KeyEvent.VK_RIGHT){
        if(ortho.drawnLine==null){
          if(shiftee){
            ortho.b -= 50;
          }else if(ortho.drawnLine==null){
            // if no drawn lines are being manipulated, move around the view
            ortho.b -= 5;
          }
          ortho.aold[ortho.iunit][ortho.iorient] = ortho.a;
          ortho.bold[ortho.iunit][ortho.iorient] = ortho.b;
          ortho.cold[ortho.iunit][ortho.iorient] = ortho.c;
          ortho.dold[ortho.iunit][ortho.iorient] = ortho.d;
        }else{
          if(shiftee){
            ortho.drawnLine.xmess += 1/ortho.a;
          }else{
            // if a drawn line is being manipulated, move around the message
            ortho.drawnLine.xmess += 5/ortho.a;
          }
        }
    }
    // Up arrow
    if(key==KeyEvent.VK_UP){
      if(controlee){
        double xmiddle, ymiddle, mult;
        mult = 1.1;
        xmiddle = (ortho.width/2-ortho.b)/ortho.a;
        ymiddle = (ortho.height/2-ortho.d)/ortho.c;
        // Keep the screen centre fixed while zooming: screen x is a*x+b, and xmiddle is the world
        // x at the centre, so b must be shifted using the old a before a is scaled. Example: width
        // 800, a=2, b=100 gives xmiddle=150; with mult 1.1, b becomes 70 and a becomes 2.2, and
        // 2.2*150+70 is still 400.
        ortho.b = ortho.b+ortho.a*xmiddle*(1-mult);
        ortho.a = ortho.a*mult;
        ortho.d = ortho.d+ortho.c*ymiddle*(1-mult);
        ortho.c = ortho.c*mult;
        ortho.aold[ortho.iunit][ortho.iorient] = ortho.a;
        ortho.bold[ortho.iunit][ortho.iorient] = ortho.b;
        ortho.cold[ortho.iunit][ortho.iorient] = ortho.c;
        ortho.dold[ortho.iunit][ortho.iorient] = ortho.d;
        // Adjust the lines drawn.
        ortho.orientMult[ortho.iorient] *= mult;
        for(i=0;i<ortho.draw.size();i++){
          DrawnLine dl = ortho.draw.get(i);
          dl.adjustX(mult);
          dl.adjustY(mult);
        }
        if(ortho.drawnLine!=null){
          ortho.drawnLine.adjustX(mult);
          ortho.drawnLine.adjustY(mult);
        }
      }else if(ortho.drawnLine==null){
        if(shiftee){
          ortho.d += 50;
        }else{
          ortho.d = ortho.d+5;
        }
      }else{
        if(shiftee){
          ortho.drawnLine.ymess += 1/ortho.a;
        }else{
         // if a drawn line is being manipulated, move around the message
          ortho.drawnLine.ymess += 5/ortho.a;
        }
      }
      // The view transform is saved for this unit and orientation on every branch, so 'x' and 'y'
      // can restore it later.
      ortho.aold[ortho.iunit][ortho.iorient] = ortho.a;
      ortho.bold[ortho.iunit][ortho.iorient] = ortho.b;
      ortho.cold[ortho.iunit][ortho.iorient] = ortho.c;
      ortho.dold[ortho.iunit][ortho.iorient] = ortho.d;
    }
    // Down arrow. With CONTROL it zooms out by the inverse factor, 1/1.1.
    if(key==KeyEvent.VK_DOWN){
      if(controlee){
        // zoom out
        double xmiddle, ymiddle, mult;
        mult = 1/1.1;
        xmiddle = (ortho.width/2-ortho.b)/ortho.a;
        ymiddle = (ortho.height/2-ortho.d)/ortho.c;
        // Same centre-preserving update as zoom in, with mult below 1; b and d must change before
        // a and c.
        ortho.b = ortho.b+ortho.a*xmiddle*(1-mult);
        ortho.a = ortho.a*mult;
        ortho.d = ortho.d+ortho.c*ymiddle*(1-mult);
        ortho.c = ortho.c*mult;
        // Adjust the lines drawn.
        ortho.orientMult[ortho.iorient] *= mult;
        for(i=0;i<ortho.draw.size();i++){
          DrawnLine dl = ortho.draw.get(i);
          dl.adjustX(mult);
          dl.adjustY(mult);
        }
        if(ortho.drawnLine!=null){
          ortho.drawnLine.adjustX(mult);
          ortho.drawnLine.adjustY(mult);
        }
      }else if(ortho.drawnLine==null){
        if(shiftee){
          ortho.d -= 50;
        }else{
          // if no drawn lines are being manipulated, move around the view
          ortho.d = ortho.d-5;
        }
      }else{
        if(shiftee){
          ortho.drawnLine.ymess -= 1/ortho.a;
        }else{
          // if a drawn line is being manipulated, move around the message
          ortho.drawnLine.ymess -= 5/ortho.a;
        }
      }
      ortho.aold[ortho.iunit][ortho.iorient] = ortho.a;
      ortho.bold[ortho.iunit][ortho.iorient] = ortho.b;
      ortho.cold[ortho.iunit][ortho.iorient] = ortho.c;
      ortho.dold[ortho.iunit][ortho.iorient] = ortho.d;
    }
    ortho.repaint();
  }

  /**
   * Required by KeyListener; nothing happens on release.
   */
  @Override
  public void keyReleased(KeyEvent ke){
  //-----------------------------------------------------------------------------------

  }

}
//=====================================================================================
