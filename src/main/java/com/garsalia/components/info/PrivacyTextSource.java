package com.garsalia.components.info;

/**
 * Supplies the title, body and button text shown in one policy dialog.
 */
public interface PrivacyTextSource {

    /**
     * 获取标题
     * 
     * @return 标题
     */
    public String getTitle();

    /**
     * 获取内容
     * 
     * @return 内容
     */
    public String getContent();

    /**
     * 获取对话框按钮文字
     * 
     * @return 对话框按钮文字
     */
    public String getActionLabel();
}
