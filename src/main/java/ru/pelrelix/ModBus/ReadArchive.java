package ru.pelrelix.ModBus;

import ru.pelrelix.application.FormatData;

public class ReadArchive {

	public boolean readFlag = false;

	// Флаг завершения чтения
	public boolean flagStop = false;

	public String getResult() {
		// Null blocks or a null header appear as the text "null", since string concatenation
		// converts null that way. Each block ends with "." before its ":" separator, as
		// ArcParser drops the character before each separator.
		return ArcHeadline + dataBlock1 + ".:" + dataBlock2 + ".:" + dataBlock3;
	}

	// Заголовок архива
	private String ArcHeadline = null;

	public String getArcHead() {
		return ArcHeadline;
	}

	public void setArcHead(String ArcHead) {
		ArcHeadline = ArcHead;
		// The header is parsed as soon as it is set. A null header, one shorter than 52
		// characters, or a non-hex field throws here.
		parseHead();
	}

	// Поля, заполняемые разбором заголовка
	public String ISA = "";
	public String Deposit = "";
	public String Bush = "";
	public String Bore = "";
	public String SerialNumebr = "";
	public String softwareVersion = "";
	public int ISAint = 0;
	public int softwareVersionINT = 0;
	
	private void parseHead() {
		// Each field is 4 hex digits at a fixed offset (3, 8, 13, 18, 33, 48), so each value is in
		// 0..65535. Example: "00C8" gives 200.
		ISAint = Integer.decode("0x" + ArcHeadline.substring(3, 7));
		Deposit = Integer.toString(Integer.decode(
				"0x" + ArcHeadline.substring(8, 12)));
		Bush = Integer.toString(Integer.decode("0x" + ArcHeadline.substring(13, 17)));
		Bore = Integer.toString(Integer.decode("0x" + ArcHeadline.substring(18, 22)));
		SerialNumebr = Integer.toString(Integer.decode(
				"0x" + ArcHeadline.substring(33, 37)));
		softwareVersionINT = Integer.decode("0x" + ArcHeadline.substring(48, 52));

		ISA = FormatData.getISA(ISAint);

		// Версия вида 123 -> 1.23
		StringBuffer soft = new StringBuffer(Integer.toString(softwareVersionINT));
		// The dot goes two digits from the end, so 123 gives "1.23" and 50 gives ".50". A
		// single-digit version throws.
		soft.insert(soft.length() - 2, ".");
		softwareVersion = soft.toString();

	}

	// Состав архива
	public String dataBlock1 = null;
	public String dataBlock2 = null;
	public String dataBlock3 = null;

	public int Headline_length = 0;
	public int Headline_size = 0;
	
	public int Setpoints_length = 0;
	public int Setpoints_size = 0;
	
	public int Meterage_length = 0;
	public int Meterage_size = 0;

	public int Alogger_length = 0;
	public int Alogger_size = 0;
}
