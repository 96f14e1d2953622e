package app.paint;

import java.util.Vector;

public class UndoHistory 
{
    // how many edits are maintained at most in the array
    int capacity;

    // pointer to current edit, and storage container for edits
    int cursor;
    Vector items;

    // creation of a new history object for editing
    public UndoHistory(int capacity) 
    {
      // container for further edit and current pointer
      this.capacity = capacity;
      cursor = 0;
      items = new Vector();
    } 
    
    // clear the vector for the editing steps
    public void clear() 
    {
      cursor = 0;
      items = new Vector();
    } 
   
    // remove all elements from the history when collected
    protected void finalize() 
    {
      items.removeAllElements();
    }
    
    // add an edit behind the cursor, dropping later steps and the oldest edit when full
    public void add(Edit edit) 
    {
      items.setSize(cursor);
      items.addElement(edit);
      if(items.size() > capacity)
        items.removeElementAt(0);
      else
        cursor++;
    }
    
    // direction 0 steps back, any other value steps forward; null if there is no such step
    public Edit navigate(int direction) 
    {
      if(direction == 0) {
        if(cursor > 0) 
        {
          cursor--;
          return (Edit) items.elementAt(cursor);
        }
      } 
      else {
        if(cursor < items.size()) 
        {
          cursor++;
          return (Edit) items.elementAt(cursor - 1);
        }
      }
      return null;
    }
}
