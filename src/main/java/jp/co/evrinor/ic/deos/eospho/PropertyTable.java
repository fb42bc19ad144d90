/*
 * Turns raw property codes into text in three forms: the long read-out label, a short label with
 * the property's name in front, and slider tick labels for whole stops only. Tv, Av and ISO codes
 * are mapped by their offset from a base code into thirds or halves tables. A code without a label
 * falls back to its hex form, and icons come from fixed value lists.
 */
package jp.co.evrinor.ic.deos.eospho;

import android.view.View;
import android.widget.TextView;

/**
 * Labels and icons of the camera's property values (the raw codes of EOSProperty.getData() and
 * EOSDispInfo.getValue()). Tv, Av and ISO codes go up by 8 a stop, with thirds at +3 and +5 and a
 * half at +4; exposure compensation is a signed byte in eighths of a stop.
 */
public class PropertyTable {

	/**
	 * Property ids compared with propId; codes of any other property take the default paths below.
	 */
	static final int PROP_BATTERY = 8;
	static final int PROP_WB = 262;
	static final int PROP_AE_MODE = 1024;
	static final int PROP_DRIVE_MODE = 1025;
	static final int PROP_ISO = 1026;
	static final int PROP_METERING_MODE = 1027;
	static final int PROP_AF_MODE = 1028;
	static final int PROP_AV = 1029;
	static final int PROP_TV = 1030;
	static final int PROP_EXP_COMP = 1031;
	static final int PROP_EVF_AF_MODE = 1294;
	static final int PROP_TEMP_STATUS = 16778261;

	/** Tv from code 0x10 (30") to 0xA0 (1/8000), one entry per eighth of a stop; null where no value. */
	static final String[] TV_THIRDS = {
		"30\"", "25\"", "20\"", "15\"", "13\"", "10\"", "8\"", "6\"", "5\"", "4\"", "3\"2", "2\"5",
		"2\"", "1\"6", "1\"3", "1\"", "0\"8", "0\"6", "0\"5", "0\"4", "0\"3", "1/4", "1/5", "1/6",
		"1/8", "1/10", "1/13", "1/15", "1/20", "1/25", "1/30", "1/40", "1/50", "1/60", "1/80", "1/100",
		"1/125", "1/160", "1/200", "1/250", "1/320", "1/400", "1/500", "1/640", "1/800", "1/1000",
		"1/1250", "1/1600", "1/2000", "1/2500", "1/3200", "1/4000", "1/5000", "1/6400", "1/8000" };
	static final String[] TV_HALVES = {
		"20\"", "10\"", "6\"", "3\"", "1\"5", "0\"7", "0\"3", "1/6", "1/10", "1/20", "1/45", "1/90",
		"1/180", "1/350", "1/750", "1/1500", "1/3000", "1/6000" };
	/** Av from code 0x08 (F1.0) to 0x68 (F64). */
	static final String[] AV_THIRDS = {
		"1.0", "1.1", "1.2", "1.4", "1.6", "1.8", "2.0", "2.2", "2.5", "2.8", "3.2", "3.5", "4.0",
		"4.5", "5.0", "5.6", "6.3", "7.1", "8.0", "9.0", "10", "11", "13", "14", "16", "18", "20",
		"22", "25", "29", "32", "36", "40", "45", "51", "57", "64" };
	static final String[] AV_HALVES = {
		"1.2", "1.8", "2.5", "3.5", "4.5", "6.7", "9.5", "13", "19", "27", "38", "54" };
	/** ISO from code 0x40 (50) to 0x88 (25600) in thirds. */
	static final String[] ISO_THIRDS = {
		"50", "64", "80", "100", "125", "160", "200", "250", "320", "400", "500", "640", "800",
		"1000", "1250", "1600", "2000", "2500", "3200", "4000", "5000", "6400", "8000", "10000",
		"12800", "16000", "20000", "25600" };

	/** Index into a thirds table for a code that is a whole stop or a third, else -1. */
	static int thirdsIndex(int value, int base, int count) {
		// The offset in eighths splits into whole stops and a remainder, with three entries per
		// stop: remainder 0 is the stop, 3 and 5 are its thirds, and other remainders subtract 100
		// from the index. Example: Av code 0x30 is 40 past 0x08, which is stop 5 remainder 0,
		// index 15, "5.6".
		int d = value - base;
		if (d < 0) {
			return -1;
		}
		int stop = d / 8;
		int rem = d % 8;
		int idx = stop * 3 + (rem == 0 ? 0 : rem == 3 ? 1 : rem == 5 ? 2 : -100);
		return (idx >= 0 && idx < count) ? idx : -1;
	}

	static String stepLabel(int value, int base, String[] thirds, String[] halves) {
		int i = thirdsIndex(value, base, thirds.length);
		if (i >= 0) {
			return thirds[i];
		}
		int d = value - base;
		// Half stops sit at remainder 4, one table entry per stop: Av 0x0C is 4 past the base and
		// gives "1.2".
		if (d >= 0 && d % 8 == 4 && d / 8 < halves.length) {
			return halves[d / 8];
		}
		return null;
	}

	static String tvLabel(int value) {
		// BULB sits below the Tv table's base code.
		if (value == 0x0C) {
			return "BULB";
		}
		return stepLabel(value, 0x10, TV_THIRDS, TV_HALVES);
	}

	static String avLabel(int value) {
		return stepLabel(value, 0x08, AV_THIRDS, AV_HALVES);
	}

	static String isoLabel(int value) {
		if (value == 0) {
			return "AUTO";
		}
		int i = thirdsIndex(value, 0x40, ISO_THIRDS.length);
		return i >= 0 ? ISO_THIRDS[i] : null;
	}

	/** Exposure compensation as +1/3, -1 2/3, 0 ... */
	static String expLabel(int value) {
		// The low byte is read as signed eighths: 0xF5 is -11, one whole stop and 3 eighths, so
		// "-1 1/3"; 0x05 gives "+2/3", with no whole part and no space.
		int v = (byte) value;
		if (v == 0) {
			return "0";
		}
		int a = Math.abs(v);
		String frac;
		switch (a % 8) {
			case 0: frac = ""; break;
			case 3: frac = "1/3"; break;
			case 4: frac = "1/2"; break;
			case 5: frac = "2/3"; break;
			// Returns null, so the long label falls back to the hex form.
			default: return null;
		}
		String whole = a / 8 == 0 ? "" : String.valueOf(a / 8);
		return (v < 0 ? "-" : "+") + whole + (whole.length() > 0 && frac.length() > 0 ? " " : "") + frac;
	}

	static String raw(int value) {
		// Upper-case hex, such as 0x1A.
		return String.format("0x%X", value);
	}

	/** Short label: the selector buttons, which name their property. */
	static String getPropertyValueString(int propId, int value) {
		// s is never null, since the long label always falls back to hex; other properties get no
		// prefix.
		String s = getPropertyValueStringLong(propId, value);
		switch (propId) {
			case PROP_TV: return "Tv " + s;
			case PROP_AV: return "Av " + s;
			case PROP_EXP_COMP: return "\u00b1 " + s;
			case PROP_ISO: return "ISO " + s;
			default: return s;
		}
	}

	/** Full label: the read-out and the slider caption. */
	static String getPropertyValueStringLong(int propId, int value) {
		String s = null;
		switch (propId) {
			case PROP_TV: s = tvLabel(value); break;
			case PROP_AV: s = avLabel(value); if (s != null) { s = "F" + s; } break;
			case PROP_ISO: s = isoLabel(value); break;
			case PROP_EXP_COMP: s = expLabel(value); break;
			// Other properties show the decimal code, so the hex fallback applies only to the four
			// exposure properties.
			default: s = String.valueOf(value); break;
		}
		return s != null ? s : raw(value);
	}

	/** A tick's label under the slider: whole stops only, "" for the ticks between them. */
	static String getPropertyValueSliderString(int propId, int value) {
		switch (propId) {
			case PROP_TV: {
				// Only whole stops and BULB get a label, and "1/" is cut to keep ticks short: 0x70
				// is 12 stops past 0x10, index 36, "1/125", shown as "125".
				if (value != 0x0C && (value - 0x10) % 8 != 0) {
					return "";
				}
				String s = tvLabel(value);
				return s == null ? "" : s.startsWith("1/") ? s.substring(2) : s;
			}
			case PROP_AV:
				return (value - 0x08) % 8 != 0 || avLabel(value) == null ? "" : avLabel(value);
			case PROP_ISO:
				// && binds before ||, so a tick is blank for a nonzero code off a whole stop, or
				// for a code with no label; AUTO at 0 keeps its label.
				return value != 0 && (value - 0x40) % 8 != 0 || isoLabel(value) == null ? "" : isoLabel(value);
			case PROP_EXP_COMP: {
				int v = (byte) value;
				// Whole stops only: 0x10 gives "+2" and 0xF8 (-8) gives "-1".
				return v % 8 != 0 ? "" : v == 0 ? "0" : (v > 0 ? "+" : "-") + Math.abs(v / 8);
			}
			default:
				return getPropertyValueStringLong(propId, value);
		}
	}

	/** The icon of a value, or 0 (nothing shown) for a value without one. */
	static int getPropertyValueImage(int propId, int value) {
		switch (propId) {
			case PROP_BATTERY:
				// 50 and above is high, 20 to 49 is mid, below 20 is low.
				return value >= 50 ? R.drawable.prop_battery_high : value >= 20 ? R.drawable.prop_battery_mid : R.drawable.prop_battery_low;
			case PROP_AE_MODE:
				switch (value) {
					case 0: return R.drawable.prop_ae_p;
					case 1: return R.drawable.prop_ae_tv;
					case 2: return R.drawable.prop_ae_av;
					case 3: return R.drawable.prop_ae_m;
					case 4: return R.drawable.prop_ae_bulb;
				}
				// Unknown values fall through to 0, so no icon is shown.
				break;
			case PROP_AF_MODE:
				switch (value) {
					case 0: return R.drawable.prop_af_oneshot;
					case 1: return R.drawable.prop_af_servo;
					case 2: return R.drawable.prop_af_aifocus;
					case 3: return R.drawable.prop_af_mf;
				}
				break;
			case PROP_EVF_AF_MODE:
				switch (value) {
					case 0: return R.drawable.prop_evfaf_quick;
					case 1: return R.drawable.prop_evfaf_live;
					case 2: return R.drawable.prop_evfaf_face;
				}
				break;
			case PROP_DRIVE_MODE:
				switch (value) {
					case 0: return R.drawable.prop_drive_single;
					case 1: return R.drawable.prop_drive_cont;
					case 0x10: return R.drawable.prop_drive_timer10;
					case 0x11: return R.drawable.prop_drive_timer2;
				}
				break;
			case PROP_WB:
				switch (value) {
					case 0: return R.drawable.prop_wb_auto;
					case 1: return R.drawable.prop_wb_daylight;
					case 2: return R.drawable.prop_wb_cloudy;
					case 3: return R.drawable.prop_wb_tungsten;
					case 4: return R.drawable.prop_wb_fluorescent;
					case 5: return R.drawable.prop_wb_flash;
				}
				break;
			case PROP_METERING_MODE:
				switch (value) {
					case 1: return R.drawable.prop_metering_spot;
					case 3: return R.drawable.prop_metering_evaluative;
					case 4: return R.drawable.prop_metering_partial;
					case 5: return R.drawable.prop_metering_center;
				}
				break;
			case PROP_TEMP_STATUS:
				return value != 0 ? R.drawable.prop_temp_warning : 0;
		}
		return 0;
	}

	/**
	 * Image quality into the read-out's quality layout: the size and JPEG quality of the first
	 * image, "RAW+" in front when a second image is set (the low 16 bits are not 0xFF0F).
	 */
	static void assignImageQualityBitmap(View layout, int value) {
		TextView text = (TextView) layout.findViewById(R.id.capture_property_imageq_quality_text);
		// Layouts without the quality text are left alone.
		if (text == null) {
			return;
		}
		String size;
		// The top byte picks the size and bits 16 to 19 the quality: 0x0013FF0F gives "L" and
		// quality 3 " Fine", and its low 16 bits are 0xFF0F, so "L Fine" without RAW.
		switch ((value >>> 24) & 0xFF) {
			case 0x00: size = "L"; break;
			case 0x01: size = "M"; break;
			case 0x02: size = "S"; break;
			case 0x05: size = "M1"; break;
			case 0x06: size = "M2"; break;
			case 0x0E: size = "S1"; break;
			case 0x0F: size = "S2"; break;
			case 0x10: size = "S3"; break;
			default: size = "?"; break;
		}
		int q = (value >>> 16) & 0x0F;
		String s = size + (q == 3 ? " Fine" : q == 2 ? " Normal" : "");
		if ((value & 0xFFFF) != 0xFF0F) {
			s = "RAW+" + s;
		}
		text.setText(s);
	}
}
