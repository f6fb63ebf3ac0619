/*
 * Serializable holder of serial-link settings: port name, speed and device address. It also
 * carries a count of 10 and a sleep of 200, which have getters but no setters. The no-argument
 * constructor gives an empty port, speed 0 and address 1.
 */
package ru.pelrelix.ModBus;

import java.io.Serializable;

public class SaveParam implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String comPort;
	private int speed;
	private int addres;
	private int countCRC = 10;
	private int sleep = 200;
	
	public SaveParam() {
		comPort = "";
		speed = 0;
		addres = 1;
	}
	
	public SaveParam(String comPort, int speed, int addres){
		this.comPort = comPort;
		this.speed = speed;
		this.addres = addres;		
	} 	
	
	public int getSleep(){
		return sleep;
	}
	
	public int getCountRCR() {
		return countCRC;
	}

	public String getComPort() {
		return comPort;
	}

	public int getSpeed() {
		return speed;		
	}

	public int getAdress() {
		return addres;
	}
	
	public void setComPort(String comPort){
		this.comPort = comPort;
	}
	
	public void setAddres(int addres) {
		this.addres = addres;
	}
	
	public void setSpeed(int speed){
		this.speed = speed;
	}

}
