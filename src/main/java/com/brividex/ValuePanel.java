/*
 * Fixed-size bevelled tile that draws "title [unit]" in the top-left corner and a formatted value
 * centred below it in the given accent colour. A check box on the left starts selected, and its
 * actions go to the LogViewer passed to the constructor. setValue and setLabels store new text and
 * repaint, and paintComponent only draws the stored strings.
 */
package com.brividex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;

/*
    Class:      ValuePanel
	Description: UI component showing one value with its title and unit
 */

public final class ValuePanel extends JPanel
{
    private int                 		panelWidth,panelHeight;
    private Dimension        	   		preferredSize;
    private Font                		titleFont, valueFont;
    private String     			        title, unit;  // jednotky
    private String    	      	        valueText = "0";	// SString hodnoty
    private Color 						accentColor;		// barva hodnoty
    
    /**
     * Left visible to the package; its clicks go to the LogViewer, which addActionListener
     * requires to be an ActionListener.
     */
    JCheckBox checkBox;
    
   /***************************************************************
	* Constructor, passes title, unit and value color		*
	*******************************************************/
    public ValuePanel(LogViewer logView, String title, String unit, Color accentColor)
    {
	    super();
	    this.title = title;
	    this.unit = unit;
	    preferredSize = new Dimension(150, 70);
	    setPreferredSize(preferredSize);
	    setSize(preferredSize);
	    // With no layout manager, the check box keeps the absolute bounds (2,30,20,20) set below.
	    setLayout(null);
	    Border blackline = BorderFactory.createLoweredBevelBorder();
	    this.accentColor = accentColor;
	    titleFont = new Font("SansSerif", Font.BOLD, 14);
	    valueFont = new Font("SansSerif", Font.BOLD, 30);
	    
	    checkBox = new JCheckBox();
	    checkBox.setBounds(2,30,20,20);    
	    checkBox.setBackground(Color.LIGHT_GRAY);
	    checkBox.setSelected(true);
	    checkBox.addActionListener(logView);   
	    add(checkBox);
	    
	    setBorder(blackline);
	    setBackground(Color.LIGHT_GRAY);   
	    setVisible(true);
	 
    }

    
    public final void setValue (double valueToSet) { 
    	//  hodnota jako tring
    	DecimalFormat df = new DecimalFormat("0.#");
        valueText = df.format(valueToSet);
        repaint();
    }

    
/*******************************************************
	* Returns the preferred size
	*******************/
    @Override
    public final Dimension getPreferredSize() 
    {  
    	return preferredSize; 
    }

/*******************************************************
	* Paints the panel
	*******************/
    @Override
    protected final void paintComponent(final Graphics g)
    {
		super.paintComponent(g);

		final Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        
		//compute for window resizing
		panelWidth  = getWidth();
		panelHeight = getHeight();
		
// Title and value in ValuePanel
		// Text: Title and unit 		
		g2.setColor(Color.BLACK);
		g2.setFont(titleFont);
	    // A null title or unit shows as "null" through string concatenation.
	    g2.drawString(title + " [" + unit + "]", 10, 20);
	 
		g2.setColor(accentColor);
		g2.setFont(valueFont);
		FontMetrics metrics = g2.getFontMetrics();
		int textWidth     = metrics.stringWidth(valueText);
		// The value is centred horizontally. With a width of 150 and a text width of 40, x = 55;
		// the baseline is fixed at 55.
		g2.drawString(valueText, (panelWidth - textWidth) / 2, 55);  

    }

    
    public final void setLabels( String Ptitle, String Punit)
	{    	
		title  = Ptitle;
		// A null unit keeps the previous unit, while the title is always replaced.
		if(Punit != null) {
			unit = Punit;
		}
		repaint();
	}
}
