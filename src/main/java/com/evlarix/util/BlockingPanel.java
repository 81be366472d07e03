/*
 * A translucent overlay that implements Blocker. While it is blocking, it paints a 25% tint over
 * its area, beeps on mouse presses, and shows a progress bar with an optional cancel button near
 * the top. startBlocking shows the overlay, continueBlocking updates the bar, and stopBlocking
 * hides it and restores the cursor. The cancel button only sets a volatile flag, which background
 * work reads through isCancelRequested.
 */
package com.evlarix.util;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public class BlockingPanel extends JPanel implements Blocker {

	private final JButton cancelButton = new JButton("Cancel");
	private final JProgressBar pbar = new JProgressBar(0,100);
	
	private boolean blocking;
	/**
	 * Set by the button's listener and read by whichever thread polls isCancelRequested, hence
	 * volatile. Every startBlocking clears it.
	 */
	private volatile boolean cancelRequested;
	private Cursor oldCursor;
	private Color blockingColor;
	
	public BlockingPanel() {
		this(Color.CYAN);
	}
	
	public BlockingPanel(Color bc) {
		super(new BorderLayout());
		setOpaque(false);
		
		cancelButton.addActionListener(e -> cancelRequested = true);
		
		// shouldYieldFocus always returns false, so once the cancel button has focus it keeps it.
		cancelButton.setInputVerifier(new InputVerifier() {
			@Override
			public boolean verify(JComponent input) {
				return ! BlockingPanel.this.isVisible();
			}
			
			@Override
			public boolean shouldYieldFocus(JComponent input) {
				return false;
			}
		});
		
		this.blockingColor = bc;
		
		// Registering mouse and motion listeners makes this panel, not the components under it,
		// receive mouse events while it is shown.
		MouseInputListener mouseInputListener = new MouseInputAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				Toolkit.getDefaultToolkit().beep();
			}
		};
		addMouseListener(mouseInputListener);
		addMouseMotionListener(mouseInputListener);
		
		addComponentListener(new ComponentListener() {
			
			@Override
			public void componentShown(ComponentEvent e) {
				if (cancelButton.isVisible()) {
					cancelButton.requestFocus();
				}
			}
			
			@Override
			public void componentResized(ComponentEvent e) {
			}
			
			@Override
			public void componentMoved(ComponentEvent e) {
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
			}
		});
		
		// A three-row grid holding two children leaves an equal-height empty third row below the
		// button strip.
		GridLayout gl = new GridLayout(3,1);
		JPanel p = new JPanel(gl);
		p.add(pbar);
		p.add(Util.hBoxOf(0, cancelButton, 0));
		
		p.setBorder(BorderFactory.createRaisedBevelBorder());
		
		add(Util.hBoxOf(40,p,40), BorderLayout.NORTH);

		setVisible(false);
	}

	@Override
	public void startBlocking(String blockingReason, int maxCount) {
		startBlocking(blockingReason, maxCount, false);
	}
	
	@Override
	public void startBlocking(String blockingReason, int maxCount, boolean showCancelButton) {
		// old records whether a run is already active. The cursor is saved only on the first
		// start, so a repeated start cannot save the wait cursor as the one to restore.
		boolean old = blocking;
		
		blocking = true;
		cancelRequested = false;
		cancelButton.setVisible(showCancelButton);
		
		if (! old) {
			oldCursor = getCursor();
			if (! showCancelButton) {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
		}
		pbar.setString(Check.isEmpty(blockingReason) ? null : blockingReason);
		pbar.setStringPainted(!Check.isEmpty(blockingReason));
		// A maxCount of zero or less gives an animated indeterminate bar. A value like 50 sets the
		// range to 0..50 and starts at 0.
		if (maxCount <= 0) {
			pbar.setIndeterminate(true);
		}
		else {
			pbar.setIndeterminate(false);
			pbar.setMaximum(maxCount);
			pbar.setValue(0);
		}
		setVisible(true);
	}

	@Override
	public void continueBlocking(int value) {
		continueBlocking(null, value);
	}

	@Override
	public void continueBlocking(String msg, int value) {
		// A null msg keeps the current text and an empty one hides it. Any other text replaces the
		// current text only when it differs.
		if (msg != null) {
			if (msg.isEmpty()) {
				pbar.setString(null);
				pbar.setStringPainted(false);
			}
			else {
				String s = pbar.getString();
				if (! msg.equals(s)) {
					pbar.setString(msg);
					pbar.setStringPainted(true);
				}
			}
		}
		pbar.setValue(value);
	}

	@Override
	public boolean isCancelRequested() {
		return cancelRequested;
	}
	
	@Override
	public void stopBlocking() {
		// Calls after the first are no-ops, so BlockerTask.done can call this unconditionally.
		if (blocking) {
			blocking = false;
			cancelButton.setVisible(false);
			setCursor(oldCursor);
			setVisible(false);
			pbar.setString(null);
			pbar.setStringPainted(false);
		}
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		if (! blocking) {
			super.paintComponent(g);
			return;
		}
		
		// Paints on a copy of g so the 25% composite does not carry over to later painting.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
		g2.setColor(blockingColor);
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
	}
}
