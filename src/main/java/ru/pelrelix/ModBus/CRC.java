package ru.pelrelix.ModBus;

/**
 * Контрольная сумма Modbus RTU (CRC-16, полином 0xA001, начальное значение 0xFFFF).
 */
public class CRC {

	/**
	 * Считает CRC по байтам кадра. Значения могут прийти со знаком (byte в int), поэтому
	 * берутся только младшие 8 бит.
	 *
	 * @return два байта CRC: младший, затем старший, как они идут в кадре
	 */
	public static byte[] Calculate(int[] data) {
		int crc = 0xFFFF;
		for (int value : data) {
			crc ^= value & 0xFF;
			for (int i = 0; i < 8; i++) {
				if ((crc & 1) != 0)
					crc = (crc >> 1) ^ 0xA001;
				else
					crc = crc >> 1;
			}
		}
		return new byte[] { (byte) (crc & 0xFF), (byte) ((crc >> 8) & 0xFF) };
	}
}
