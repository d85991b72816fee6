package kd.bos.ais.model.vo;

/**
 * 实体类搜索缩略图
 * 
 */
public class EntitySearchThumbnail extends MenuSearchThumbnail {

}
