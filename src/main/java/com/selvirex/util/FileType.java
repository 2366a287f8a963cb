package com.selvirex.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Lower-case dotted extensions that import and scan take as video (item type 3) or audio (type 4).
 */
public class FileType {
    public static final Set<String> VIDEO_EXTENSIONS = new HashSet<String>(Arrays.asList(
            ".3gp", ".mp4", ".m4v", ".mkv", ".avi", ".mov", ".wmv", ".flv", ".webm", ".mpg", ".mpeg", ".ts", ".rmvb"));
    public static final Set<String> AUDIO_EXTENSIONS = new HashSet<String>(Arrays.asList(
            ".mp3", ".wav", ".aac", ".m4a", ".ogg", ".flac", ".wma", ".amr", ".mid"));
}
