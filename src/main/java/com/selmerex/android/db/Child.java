package com.selmerex.android.db;

import java.io.Serializable;

// Element type of ClipItem's and DeviceItem's item lists; nothing fills them, so it holds nothing.
public class Child implements Serializable {
}
