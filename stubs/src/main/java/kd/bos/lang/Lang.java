// Stand-in for the host platform's language enum: the locale keys of multilingual texts.
package kd.bos.lang;

public enum Lang {
    /**
     * Only zh_CN exists in this stub, while the platform's Lang also has other locales such as
     * en_US.
     */
    zh_CN
}
