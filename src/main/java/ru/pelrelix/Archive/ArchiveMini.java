/*
 * Holds one archive's header summary as plain values: its name and path, numeric identifiers,
 * software version, read date and time kept as strings, a display message and an index. The full
 * constructor fills every field through the setters and marks the object full. The empty
 * constructor leaves the index at -1, full false and the message at its default. The setters for
 * deposit, bush, bore and serial number also overwrite the message with a label built from the new
 * number, so the message reflects whichever of them ran last.
 */
package ru.pelrelix.Archive;

public class ArchiveMini {

	/**
	 * The order of steps matters here. setDeposit, setBush, setBore and setSerialNumebr each
	 * replace mess, but the final assignment of mes overrides them all, so after construction the
	 * message is exactly the mes argument.
	 */
	public ArchiveMini(String name, int ISA, int deposit, int Bush, int Bore,
			int SerialNumber, int softVersion, String DateRead,
			String TimeRead, String path, String mes, int index) {
		setName(new String(name));
		setISA(ISA);
		setDeposit(deposit);
		setBush(Bush);
		setBore(Bore);
		setSerialNumebr(SerialNumber);
		setSoftwareVersion(softVersion);
		setDateRead(new String(DateRead));
		setTimeRead(new String(TimeRead));
		full = true;
		setPath(new String(path));
		this.index = index;
		mess = mes;
	}

	public ArchiveMini() {

	}

	public int getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(int softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public int getISA() {
		return ISA;
	}

	public void setISA(int iSA) {
		ISA = iSA;
	}

	public int getDeposit() {
		return Deposit;
	}

	public void setDeposit(int deposit) {
		mess = "Месторождение №" + Integer.toString(deposit);
		Deposit = deposit;
	}

	public int getBush() {
		return Bush;
	}

	public void setBush(int bush) {
		mess = "Куст №" + Integer.toString(bush);
		Bush = bush;
	}

	public int getBore() {
		return Bore;
	}

	public void setBore(int bore) {
		mess = "Скважина №" + Integer.toString(bore);
		Bore = bore;
	}

	public int getSerialNumebr() {
		return SerialNumebr;
	}

	public void setSerialNumebr(int serialNumebr) {
		mess = "\u2116C\u0423 " + Integer.toString(serialNumebr);
		SerialNumebr = serialNumebr;
	}

	public String getDateRead() {
		return DateRead;
	}

	public void setDateRead(String dateRead) {
		DateRead = new String(dateRead);
	}

	public String getTimeRead() {
		return TimeRead;
	}

	public void setTimeRead(String timeRead) {
		TimeRead = new String(timeRead);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = new String(name);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = new String(path);
	}

	public int getIndex() {
		return index;
	}

	public String getMessage() {
		return mess;
	}

	private String mess = "Архивы";
	private int index = -1;
	private String path;
	/**
	 * True only for objects built by the full constructor, since nothing else sets it.
	 */
	private boolean full;
	private String name;

	public boolean isFull() {
		return full;
	}

	private int ISA = 0;

	private int Deposit = 0;
	private int Bush = 0;
	private int Bore = 0;
	private int SerialNumebr = 0;
	private String DateRead = null;
	private String TimeRead = null;

	private int softwareVersion = 0;

}
