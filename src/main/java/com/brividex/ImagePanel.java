package com.brividex;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

// Panel z obrazkiem (ikona aplikacji) dopasowanym do swoich wymiarow

final class ImagePanel extends JPanel {
	private Image image = new ImageIcon(getClass().getResource("/img/ikona_TAPO_1.png")).getImage();

	@Override
	protected final void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
	}
}
