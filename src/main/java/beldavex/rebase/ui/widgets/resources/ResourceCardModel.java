/*
 * An immutable set of the fields a resource card draws, so OnlineResourceWidget can show cards
 * built from an OnlineResource or from other sources.
 */
package beldavex.rebase.ui.widgets.resources;

import java.util.List;

import beldavex.rebase.resource.provider.OnlineResource;

public record ResourceCardModel(
	String id,
	String slug,
	String type,
	String title,
	String description,
	List<String> authors,
	long downloads,
	long followers,
	String iconUrl,
	String bannerUrl)
{
	/**
	 * Copies each field one by one, with projectType mapped to type.
	 */
	public static ResourceCardModel fromOnlineResource(OnlineResource resource) {
		return new ResourceCardModel(
			resource.id,
			resource.slug,
			resource.projectType,
			resource.title,
			resource.description,
			resource.authors,
			resource.downloads,
			resource.followers,
			resource.iconUrl,
			resource.bannerUrl
		);
	}
}
