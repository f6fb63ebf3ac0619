/*
 * Builds and checks frames for function 0x32, which asks a device about one block. Request sends
 * address, function code and block number, followed by the two CRC bytes from CRC.Calculate.
 * Responce recomputes the CRC over the reply body and, on a match, extracts two numbers; on a
 * mismatch it returns {-10, -10}.
 */
package ru.pelrelix.ModBus;

public class Request32 {

	public static byte[] Request(byte Address, byte NumBlock) {

		int[] data = new int[3];
		data[0] = Address; // Адрес
		data[1] = 0x32; // Функция
		data[2] = NumBlock; // NumBlock
		byte[] crc = CRC.Calculate(data);

		byte[] requst = { Address, 0x32, NumBlock, crc[0], crc[1] };

		return requst;
	}

	public static int[] Responce(byte[] data) {

		int[] info = { -10, -10 };

		byte[] dataCRC = new byte[2]; // * CRC
		// Nine slots hold the reply body before its two CRC bytes; bytes 4 to 8 are read below.
		int[] Data = new int[9];

		for (int i = 0; i < data.length - 2; i++) {
			Data[i] = data[i];
		}
		dataCRC[0] = data[data.length - 2];
		dataCRC[1] = data[data.length - 1];

		byte[] dataCRCNew = CRC.Calculate(Data);

		if ((dataCRC[0] == dataCRCNew[0]) && (dataCRC[1] == dataCRCNew[1])) {

			StringBuilder sb = new StringBuilder();
			// Bytes 4 to 6 form one big-endian 24-bit number: 0x01, 0x02, 0x03 give 0x010203 =
			// 66051.
			sb.append(String.format("%02X%02X%02X", (byte) Data[4], (byte) Data[5],
					(byte) Data[6]));
			info[0] = Integer.parseInt(sb.toString(), 16);

			StringBuilder sb1 = new StringBuilder();
			sb1.append(String.format("%02X%02X", (byte) Data[7], (byte) Data[8]));
			info[1] = Integer.parseInt(sb1.toString(), 16);

			return info;

		} else {
			return info;
		}
	}
}
