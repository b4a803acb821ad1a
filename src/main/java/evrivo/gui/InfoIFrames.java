/*
 * Holds the last known position and size of three internal frames (CSP, message and HandelC), the
 * desktop size, and the icon positions of the three frames when iconified. Values arrive either as
 * raw numbers through the set methods or copied straight from live components through the
 * Atualizar methods, and are read back through getters. Every field starts at zero until one of
 * these is called.
 */
package evrivo.gui;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JInternalFrame.JDesktopIcon;

public class InfoIFrames {

	private int cspHeight = 0;
	private int cspWidth = 0;
	private int cspX = 0;
	private int cspY = 0;

	private int msgHeight = 0;
	private int msgWidth = 0;
	private int msgX = 0;
	private int msgY = 0;

	private int handelCHeight = 0;
	private int handelCWidth = 0;
	private int handelCX = 0;
	private int handelCY = 0;

	private int desktopHeight;
	private int desktopWidth;

	private int iconCSPX = 0;
	private int iconCSPY = 0;

	private int iconHandelCX = 0;
	private int iconHandelCY = 0;

	private int iconMsgX = 0;
	private int iconMsgY = 0;

	/**
	 * Despite the short names, setIconDes writes the CSP icon fields, setIconCod the HandelC ones
	 * and setIconObri the message ones; the matching getters follow the same mapping.
	 */
	public void setIconDes(int x, int y) {
		this.iconCSPX = x;
		this.iconCSPY = y;
	}

	public void setIconCod(int x, int y) {
		this.iconHandelCX = x;
		this.iconHandelCY = y;
	}

	public void setIconObri(int x, int y) {
		this.iconMsgX = x;
		this.iconMsgY = y;
	}

	public int getIconDesX() {
		return iconCSPX;
	}

	public int getIconDesY() {
		return iconCSPY;
	}

	public int getIconCodX() {
		return iconHandelCX;
	}

	public int getIconCodY() {
		return iconHandelCY;
	}

	public int getIconObriX() {
		return iconMsgX;
	}

	public int getIconObriY() {
		return iconMsgY;
	}

	/**
	 * Arguments come height first, then width, then x and y, unlike the usual x, y, width, height
	 * order.
	 */
	public void setInfoCsp(int height, int width, int x, int y) {
		this.cspHeight = height;
		this.cspWidth = width;
		this.cspX = x;
		this.cspY = y;

	}

	public void setInfoMsg(int height, int width, int x, int y) {
		this.msgHeight = height;
		this.msgWidth = width;
		this.msgX = x;
		this.msgY = y;
	}

	public void setInfoHandelC(int height, int width, int x, int y) {
		this.handelCHeight = height;
		this.handelCWidth = width;
		this.handelCX = x;
		this.handelCY = y;
	}

	public void setInfoDesktop(int height, int width) {
		this.desktopHeight = height;
		this.desktopWidth = width;
	}

	public int getCspHeight() {
		return cspHeight;
	}

	public int getCspWidth() {
		return cspWidth;
	}

	public int getHandelCHeight() {
		return handelCHeight;
	}

	public int getHandelCWidth() {
		return handelCWidth;
	}

	public int getMsgHeight() {
		return msgHeight;
	}

	public int getMsgWidth() {
		return msgWidth;
	}

	public int getCspX() {
		return cspX;
	}

	public int getCspY() {
		return cspY;
	}

	public int getHandelCX() {
		return handelCX;
	}

	public int getHandelCY() {
		return handelCY;
	}

	public int getMsgX() {
		return msgX;
	}

	public int getMsgY() {
		return msgY;
	}

	public int getDesktopHeight() {
		return desktopHeight;
	}

	public int getDesktopWidth() {
		return desktopWidth;
	}
	
	/**
	 * Copies the frame's current bounds, so calling it after a move or resize keeps the stored CSP
	 * values in step.
	 */
	public void AtualizarCsp(JInternalFrame des){
		this.cspX = des.getX();
		this.cspY = des.getY();
		this.cspHeight = des.getHeight();
		this.cspWidth = des.getWidth();
	}
	
	public void AtualizarHandelC(JInternalFrame cod){
		this.handelCX = cod.getX();
		this.handelCY = cod.getY();
		this.handelCHeight = cod.getHeight();
		this.handelCWidth = cod.getWidth();
	}
	
	public void AtualizarMsg(JInternalFrame msg){
		this.msgX = msg.getX();
		this.msgY = msg.getY();
		this.msgHeight = msg.getHeight();
		this.msgWidth = msg.getWidth();
	}
	
	/**
	 * Only height and width are kept; the desktop's position is not stored.
	 */
	public void AtualizarDesktop(JDesktopPane desk){
		this.desktopHeight = desk.getHeight();
		this.desktopWidth = desk.getWidth();
	}
	
	public void AtualizarIconDes(JDesktopIcon icon){
		this.iconCSPX = icon.getX();
		this.iconCSPY = icon.getY();
	}
	
	public void AtualizarIconObri(JDesktopIcon icon){
		this.iconMsgX = icon.getX();
		this.iconMsgY = icon.getY();
	}
	
	public void AtualizarIconCod(JDesktopIcon icon){
		this.iconHandelCX = icon.getX();
		this.iconHandelCY = icon.getY();
	}
}
