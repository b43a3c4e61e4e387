/*
 * Builds a menu with two fixed-label items, each of which asks the main app to open its own
 * document path given at construction.
 */
package com.brividex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public final class SchematicMenu extends JMenu  implements ActionListener{
		private JMenuItem schematicItem;
		private JMenuItem infoItem;
		private String schematicUrl;
		private String infoUrl;
		private app mainApp;
	 
	  public SchematicMenu(app link,String menuName,String schematicFile,String infoFile)
	  {
	    super(menuName);
			mainApp = link;
    	schematicItem = new JMenuItem("TAPO_Sch");
    	infoItem = new JMenuItem("TAPO_Info");
    	schematicItem.addActionListener(this);
    	infoItem.addActionListener(this);
			schematicUrl = schematicFile;
			infoUrl = infoFile;

    	this.add(schematicItem);
    	this.add(infoItem);
	  }
	  
	public final void actionPerformed(ActionEvent e) {
    
		// Items are matched to the event source by reference. The two checks are separate ifs, and
		// each item triggers only its own document.
		if(e.getSource() == schematicItem){
			mainApp.openDocument(schematicUrl);
			System.out.println("Open schematic");
		}if(e.getSource() == infoItem){
			mainApp.openDocument(infoUrl);
			System.out.println("open info");
		}
	}

}
