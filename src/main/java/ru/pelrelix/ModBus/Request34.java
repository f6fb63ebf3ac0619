/*
 * Builds and checks frames for function 0x34, which asks for a range of a block given a three-byte
 * start index and a three-byte size. Responce recomputes the CRC over everything but the last two
 * bytes. On a match it returns the payload as text. It returns null on a mismatch or on any
 * exception, for example a reply shorter than 15 bytes, where the payload array size becomes
 * negative.
 */
package ru.pelrelix.ModBus;

public class Request34 {

	public static byte[] Request(byte Address, byte NumBlock, byte[] Aindex,
			byte[] size) {

		int[] data = new int[10];
		data[0] = Address; // Адрес
		data[1] = 0x34; // Функция
		data[2] = NumBlock; // NumBlock
		data[3] = 0x00; // not use
		data[4] = Aindex[0];
		data[5] = Aindex[1];
		data[6] = Aindex[2];
		data[7] = size[0];
		data[8] = size[1];
		data[9] = size[2];

		byte[] crc = CRC.Calculate(data);

		byte[] request = { Address, 0x34, NumBlock, 0x00, Aindex[0], Aindex[1],
				Aindex[2], size[0], size[1], size[2], crc[0], crc[1] };

		return request;
	}

	public static String Responce(byte[] data, boolean flagHeadline) {

		try {
			int[] Data = new int[data.length - 2];
			byte[] dataCRC = new byte[2];
			for (int i = 0; i < data.length - 2; i++) {
				Data[i] = data[i];
			}
			dataCRC[0] = data[data.length - 2];
			dataCRC[1] = data[data.length - 1];

			byte[] dataCRCNew = CRC.Calculate(Data);

			if ((dataCRC[0] == dataCRCNew[0]) && (dataCRC[1] == dataCRCNew[1])) {

				// The payload skips a 13-byte header and the 2 CRC bytes, so a 20-byte reply
				// yields 5 bytes. They are decoded with the platform default charset.
				byte[] NewData = new byte[data.length - 15];
				for (int i = 13; i < data.length - 2; i++) {
					NewData[i - 13] = data[i];
				}

				return new String(NewData);
			} else {
				return null;
			}

		} catch (Exception ex) {
			return null;
		}
	}
}
