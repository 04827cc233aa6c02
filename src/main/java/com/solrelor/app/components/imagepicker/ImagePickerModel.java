package com.solrelor.app.components.imagepicker;

public class ImagePickerModel
{
    private String folderName;
    private String absolutePath;

    public ImagePickerModel(String folderName, String absolutePath)
    {
        this.folderName = folderName;
        this.absolutePath = absolutePath;
    }

    public String getFolderName()
    {
        return folderName;
    }

    public String getAbsolutePath()
    {
        return absolutePath;
    }
}
