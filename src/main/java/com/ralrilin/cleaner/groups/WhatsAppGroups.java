/*
 * Defines the concrete file groups of the group screen, each bound to fixed folders under external
 * storage. scan reads its folders with scanDirectory and hands the items to CleanGroup.addItems;
 * clean sends an analytics event, then deleteItems drops each deleted file from the group's list,
 * posts the size drop and ends with stopScan. showDetails passes the group's list in a Bundle
 * under elementsKey to an image fragment or a file-list fragment. The groups differ only in
 * folders, event text, whether subfolders are read, whether old items are cleared first and which
 * fragment shows details.
 */
package com.ralrilin.cleaner.groups;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.groups.adapter.ImagesGroupFragment;
import com.ralrilin.cleaner.groups.files.LargeFilesFragment;
import com.ralrilin.cleaner.list.ListItem;
import com.ralrilin.cleaner.utils.CleanerUtils;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WhatsAppGroups {
    /**
     * Bundle key under which every showDetails below stores the group's item list.
     */
    public static String elementsKey = "GroupElementsArray";

    /**
     * Walks the group's own list with an iterator so entries can be dropped mid-loop without a
     * ConcurrentModificationException.
     */
    private static void deleteItems(CleanGroup group, List<ListItem> items) {
        Iterator<ListItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            ListItem item = iterator.next();
            // sizeLabel is treated as the file path. Only a successful delete removes the item and
            // posts its size subtraction, so files that could not be deleted stay listed and keep
            // counting toward the total.
            if (new File(item.sizeLabel).delete()) {
                iterator.remove();
                group.postSubtractSize(item);
            }
        }
        // Runs after the loop whatever the outcome; it fires onStop only if startScan made the
        // group active, as the clean button in GroupAdapter does.
        group.stopScan();
    }

    /**
     * Lists the plain files of dir as ListItems with their absolute path and length and an empty
     * text where LargeFilesFragment passes a date; subfolders are read only when checkChildren is
     * true, and then to any depth.
     */
    private static List<ListItem> scanDirectory(Context context, File dir,
                                                boolean checkChildren) {
        List<ListItem> result = new ArrayList<>();
        // A missing folder, a plain file or an unreadable folder (listFiles returning null) all
        // yield an empty list rather than an error.
        if (!dir.exists() || !dir.isDirectory()) {
            return result;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (!file.isDirectory()) {
                // Skips the .nomedia marker in any letter case, so .NOMEDIA is skipped too.
                if (!file.getName().equalsIgnoreCase(".nomedia")) {
                    result.add(new ListItem(CleanerUtils.getFileIcon(context, file), file.getName(),
                            "", file.getAbsolutePath(), file.length(), true, null));
                }
            } else if (checkChildren) {
                result.addAll(scanDirectory(context, file, checkChildren));
            }
        }
        return result;
    }

    public static class ImageGroup extends CleanGroup {
        ImageGroup(BaseCleanFragment fragment, int iconId, String title, ScanListener callbacks) {
            super(fragment, iconId, title, callbacks);
        }

        @Override
        public void clean() {
            // The click event is reported before deleting, even when nothing ends up deleted.
            YandexMetrica.reportEvent("Clean_Group", "{\"Whatsapp_Clean_Group\":{\"Whatsapp_Image_Clean\":\"Clicked\"}}");
            deleteItems(this, getItems());
        }

        @Override
        public void showDetails() {
            Bundle arguments = new Bundle();
            // The group's own list goes into the Bundle, which requires ListItem to implement
            // Parcelable.
            arguments.putParcelableArrayList(elementsKey, getItems());
            BaseCleanFragment.addFragmentWithArguments(getFragment().getFragmentManager(), new ImagesGroupFragment(), arguments);
        }

        @Override
        public void scan() {
            // Both folders are read without subfolders, so the Sent files found here are not found
            // again when the parent folder is read next.
            File imagesSentFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Images/Sent");
            addItems(scanDirectory(getFragment().getContext(), imagesSentFolder, false));

            File imagesFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Images");
            addItems(scanDirectory(getFragment().getContext(), imagesFolder, false));
        }
    }

    public static class ProfilePhotoGroup extends CleanGroup {
        ProfilePhotoGroup(BaseCleanFragment fragment, int iconId, String title, ScanListener callbacks) {
            super(fragment, iconId, title, callbacks);
        }

        @Override
        public void clean() {
            YandexMetrica.reportEvent("Clean_Group", "{\"Whatsapp_Clean_Group\":{\"Whatsapp_Profile_Photo_Clean\":\"Clicked\"}}");
            deleteItems(this, getItems());
        }

        @Override
        public void showDetails() {
            Bundle arguments = new Bundle();
            arguments.putParcelableArrayList(elementsKey, getItems());
            BaseCleanFragment.addFragmentWithArguments(getFragment().getFragmentManager(), new ImagesGroupFragment(), arguments);
        }

        @Override
        public void scan() {
            File avatarFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Profile Pictures");
            addItems(scanDirectory(getFragment().getContext(), avatarFolder, false));
        }
    }

    public static class VideoGroup extends CleanGroup {
        VideoGroup(BaseCleanFragment fragment, int iconId, String title, ScanListener callbacks) {
            super(fragment, iconId, title, callbacks);
        }

        @Override
        public void clean() {
            YandexMetrica.reportEvent("Clean_Group", "{\"Whatsapp_Clean_Group\":{\"Whatsapp_Video_Clean\":\"Clicked\"}}");
            deleteItems(this, getItems());
        }

        @Override
        public void showDetails() {
            Bundle arguments = new Bundle();
            arguments.putParcelableArrayList(elementsKey, getItems());
            // Videos open in the LargeFilesFragment of the groups.files package rather than in the
            // image fragment.
            BaseCleanFragment.addFragmentWithArguments(getFragment().getFragmentManager(), new LargeFilesFragment(), arguments);
        }

        @Override
        public void scan() {
            // Resets the list and the total, notifying the row with (0, 0), so a rescan replaces
            // the previous results.
            clearItems();
            File videoSentFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Video/Sent");
            addItems(scanDirectory(getFragment().getContext(), videoSentFolder, false));

            File videoFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Video");
            addItems(scanDirectory(getFragment().getContext(), videoFolder, false));

            File videoTempFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/WFC/Temp");
            addItems(scanDirectory(getFragment().getContext(), videoTempFolder, false));
        }
    }

    public static class AudioGroup extends CleanGroup {
        AudioGroup(BaseCleanFragment fragment, int iconId, String title, ScanListener callbacks) {
            super(fragment, iconId, title, callbacks);
        }

        @Override
        public void clean() {
            YandexMetrica.reportEvent("Clean_Group", "{\"Whatsapp_Clean_Group\":{\"Whatsapp_Audio_Clean\":\"Clicked\"}}");
            deleteItems(this, getItems());
        }

        @Override
        public void showDetails() {
            Bundle arguments = new Bundle();
            arguments.putParcelableArrayList(elementsKey, getItems());
            BaseCleanFragment.addFragmentWithArguments(getFragment().getFragmentManager(), new LargeFilesFragment(), arguments);
        }

        @Override
        public void scan() {
            // Same reset as in VideoGroup before the two audio folders are read.
            clearItems();
            File audioSentFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Audio/Sent");
            addItems(scanDirectory(getFragment().getContext(), audioSentFolder, false));

            File audioFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Audio");
            addItems(scanDirectory(getFragment().getContext(), audioFolder, false));
        }
    }

    public static class VoiceNotesGroup extends CleanGroup {
        VoiceNotesGroup(BaseCleanFragment fragment, int iconId, String title, ScanListener callbacks) {
            super(fragment, iconId, title, callbacks);
        }

        @Override
        public void clean() {
            YandexMetrica.reportEvent("Clean_Group", "{\"Whatsapp_Clean_Group\":{\"Whatsapp_Voice_Msg_CLean\":\"Clicked\"}}");
            deleteItems(this, getItems());
        }

        @Override
        public void showDetails() {
            Bundle arguments = new Bundle();
            arguments.putParcelableArrayList(elementsKey, getItems());
            BaseCleanFragment.addFragmentWithArguments(getFragment().getFragmentManager(), new LargeFilesFragment(), arguments);
        }

        @Override
        public void scan() {
            File voiceNotesFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Voice Notes");
            // The only group that passes checkChildren true, so files in nested subfolders of any
            // depth are included.
            addItems(scanDirectory(getFragment().getContext(), voiceNotesFolder, true));
        }
    }

    public static class WallpaperGroup extends CleanGroup {
        WallpaperGroup(BaseCleanFragment fragment, int iconId, String title, ScanListener callbacks) {
            super(fragment, iconId, title, callbacks);
        }

        @Override
        public void clean() {
            YandexMetrica.reportEvent("Clean_Group", "{\"Whatsapp_Clean_Group\":{\"Whatsapp_Backgrounds_Clean\":\"Clicked\"}}");
            deleteItems(this, getItems());
        }

        @Override
        public void showDetails() {
            Bundle arguments = new Bundle();
            arguments.putParcelableArrayList(elementsKey, getItems());
            BaseCleanFragment.addFragmentWithArguments(getFragment().getFragmentManager(), new ImagesGroupFragment(), arguments);
        }

        @Override
        public void scan() {
            File wallpaperFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/Wallpaper");
            addItems(scanDirectory(getFragment().getContext(), wallpaperFolder, false));
        }
    }

    public static class BackupGroup extends CleanGroup {
        BackupGroup(BaseCleanFragment fragment, int iconId, String title, ScanListener callbacks) {
            super(fragment, iconId, title, callbacks);
        }

        @Override
        public void clean() {
            YandexMetrica.reportEvent("Clean_Group", "{\"Whatsapp_Clean_Group\":{\"Whatsapp_Backup_Clean\":\"Clicked\"}}");
            deleteItems(this, getItems());
        }

        @Override
        public void showDetails() {
            Bundle arguments = new Bundle();
            arguments.putParcelableArrayList(elementsKey, getItems());
            BaseCleanFragment.addFragmentWithArguments(getFragment().getFragmentManager(), new LargeFilesFragment(), arguments);
        }

        @Override
        public void scan() {
            // Collects the top-level files of the Databases folder; clean deletes them like any
            // other group.
            File databaseFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Databases");
            addItems(scanDirectory(getFragment().getContext(), databaseFolder, false));
        }
    }
}
