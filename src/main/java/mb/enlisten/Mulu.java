/*
 * Holds one lesson item: English text, Chinese text and English clip names.
 */
package mb.enlisten;

import java.util.List;

//课文的一句: 英文, 中文和英文的录音
public class Mulu {
	String text_en, text_ch;
	List<String> voice_en;
}
