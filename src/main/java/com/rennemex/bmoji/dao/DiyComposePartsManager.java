/*
 * Reads and writes composed emoji rows through the DAO from the application's session. A row is
 * identified by its resource paths joined with "@@". insert adds a row, touch moves an existing
 * row's date to now, delete removes a row found by its joined string, and loadAllEmojis turns
 * every row into an EmojiVo, newest date first. split turns a joined string back into its path
 * list.
 */
package com.rennemex.bmoji.dao;

import android.text.TextUtils;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.entity.EmojiVo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class DiyComposePartsManager {
    /**
     * Comes from the application's session, so this manager shares that session's identity scope.
     */
    private DiyComposePartsDao dao;

    public DiyComposePartsManager(BMojiApp application) {
        this.dao = application.getDaoSession().getDiyComposePartsDao();
    }

    public static List<String> split(String resPathStrList) {
        List<String> list = new ArrayList<>();
        String[] split = resPathStrList.split("@@");
        for (String path : split)
            if (!path.equals("")) {//解决错误数据中开头的会产生mResPathList.get(0)= ""
                list.add(path);
            }
        return list;
    }

    /**
     * Produces the same string as DiyComposeParts.join, but a null or empty list gives "" here
     * instead of throwing.
     */
    public static String join(List<String> list) {
        StringBuilder resPathStrList = new StringBuilder("");
        if(list!=null&&!list.isEmpty()){
            int size = list.size();
            for (int i=0;i<size;i++) {
                resPathStrList.append(list.get(i));
                if (i!=size-1){
                    resPathStrList.append("@@");
                }
            }
        }
        return resPathStrList.toString();
    }


    public boolean insert(List<String> resPathList, String generatedIconPath, String iconName) {
        return insert(resPathList, generatedIconPath, iconName, new Date());
    }
    /**
     * Succeeds when the DAO returns a positive row id. The date must differ from every stored
     * row's date because of the unique DATE index, so two inserts in the same millisecond collide.
     */
    public boolean insert(List<String> resPathList, String generatedIconPath, String iconName, Date date) {
        DiyComposeParts parts = new DiyComposeParts(resPathList, generatedIconPath, iconName, date);
        return dao.insert(parts) > 0;
    }

    public DiyComposeParts findByResPathString(String resPathStrList) {
        QueryBuilder<DiyComposeParts> query = dao.queryBuilder();
        query.where(DiyComposePartsDao.Properties.resPathListStrProperty.eq(resPathStrList));
        // Returns a row only when exactly one matches, so both no match and several matches give
        // null. list() runs the query again for get(0).
        return query.list().size() == 1 ? query.list().get(0) : null;
    }

    public DiyComposeParts findByResPathList(List<String> resPathList) {
        QueryBuilder<DiyComposeParts> query = dao.queryBuilder();
        // Joins with DiyComposeParts.join, so a null list throws and the lookup string matches
        // what the list constructor stored.
        query.where(DiyComposePartsDao.Properties.resPathListStrProperty.eq(DiyComposeParts.join(resPathList)));
        return query.list().size() == 1 ? query.list().get(0) : null;
    }

    /**
     * 将对应记录的日期更新为当前时间
     */
    public boolean touch(List<String> resPathList) {
        // A newer date puts the record first in loadAllEmojis.
        DiyComposeParts parts = findByResPathList(resPathList);
        if (parts != null) {
            parts.setDate(new Date());
            dao.update(parts);
            return true;
        }

        return false;
    }


    /**
     * 加载数据库中的自定义表情
     */
    public List<EmojiVo> loadAllEmojis() {
        // Ordered newest first (the DATE DESC index), so the editor finds a new or touched emoji at 1.
        List<DiyComposeParts> partsList = dao.queryBuilder().orderDesc(DiyComposePartsDao.Properties.dateProperty).list();


        List<EmojiVo> mEmojis = new ArrayList<>();
        for (DiyComposeParts parts : partsList) {
            EmojiVo mEmoji = new EmojiVo();
            // Path keeps the joined string rather than the list, so callers use split to recover
            // the parts.
            mEmoji.setPath(parts.getResPathListStr());
            // An empty or null icon directory marks an emoji built into the app, whose resource
            // name is the bare icon name; otherwise the name gets its directory, for example
            // "/x/icons" and "a.png" give "/x/icons/a.png".
            if (TextUtils.isEmpty(parts.getGeneratedIconPath())) {
                mEmoji.setResName(parts.getIconName());
                mEmoji.setType(EmojiVo.TYPE_DIY_APP);
            } else {
                //将路径和文件名拼接
                mEmoji.setResName(String.format("%s/%s", parts.getGeneratedIconPath(), parts.getIconName()));
                mEmoji.setType(EmojiVo.TYPE_DIY_USER);
            }
            mEmojis.add(mEmoji);
        }

        return mEmojis;
    }

    /**
     * 删除自定义表情
     */
    public void delete(String resPathString) {
        // Deletes nothing when no row or more than one row has this joined string.
        DiyComposeParts entity = findByResPathString(resPathString);
        if (entity != null) {
            dao.delete(entity);
        }
    }

}
