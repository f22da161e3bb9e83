package com.belbeza.textjam.resources;

public final class R {

	public static final class drawable {
		public static final int large_icon=0x7f020073;
		public static final int notification_small_icon=0x7f020085;
		public static final int small_icon=0x7f020088;
	}

}
