/*
 * Defines the persistent enumeration of reasons why a change could not be linked to a user, as
 * thirty constants grouped by integration source. Each constant's update hook stores three values
 * on its backing entity: a small numeric code, a localization message key and a processor type
 * name. These values are written only while that entity is still new. The anonymous container
 * lists every constant for the persistence framework, and run() registers this class and that
 * container under the "NoUserReason" entity type. getDescription turns the stored message key into
 * localized text, and getDisplayName returns the stored constant name.
 */
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class backing the NoUserReason enumeration; the constants are static fields, so each
 * exists once per class loader.
 */
public class NoUserReasonImpl extends BasePersistentClassImpl {
  /**
   * Both registrations use the same __ENTITY_TYPE__ key, so lookups for "NoUserReason" find this
   * instance and its constant container together. Changing that string moves both registrations at
   * once.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  /**
   * Reads the "messageKey" property from thisNode, not from thisFacade, and localizes it with an
   * empty argument array, so the message gets no substitution values. The three Hub constants
   * coded 101, 102 and 103 all store "integration.nouser.hub", so they produce the same
   * description and differ only in code and name.
   */
  public String getDescription(Entity thisFacade, Entity thisNode) {
    Localizer l = (Localizer) ServiceLocator.getBean("localizer");
    return l.localizedMsg((String) PrimitiveAssociationSemantics.
        get(thisNode, "messageKey", String.class, null),
        new Object[]{});
  }

  /**
   * The super call's result is discarded. The value returned is the "__ENUM_CONST_NAME__"
   * property, for example "GITLAB_NO_EMAIL" for that constant.
   */
  @Override
  public String getDisplayName(Entity thisFacade) {
    super.getDisplayName(thisFacade);
    return (String) PrimitiveAssociationSemantics.get(thisFacade, "__ENUM_CONST_NAME__", String.class, null);
  }

  private static final String __CLASS_SIMPLE_NAME__ = "NoUserReason";

  /**
   * Key used for both registrations in run(); it matches the entity type string passed to every
   * constant below.
   */
  private static String __ENTITY_TYPE__ = "NoUserReason";

  /**
   * This container is declared before the constants, so each constant's constructor receives a
   * non-null __CONTAINER__. getAll() reads the constant fields only when it is called, which
   * happens after class initialization has assigned them. A new constant must be both declared
   * below and added to this array, or the container will not report it.
   */
  public final static EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      // A new array is built on every call, listed in declaration order and holding all thirty
      // constants, including the deprecated Bitbucket one.
      return new EnumConst[]{
        LEGACY_CHANGE,
        TEAMCITY_NO_USER_INFO_PROVIDED,
        TEAMCITY_NO_USER,
        TEAMCITY_NO_EMAIL_FOR_THAT_USER,
        TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL,
        TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL,
        TEAMCITY_ERROR_RETRIEVING_USER,
        UPSOURCE_NO_USER,
        HUB_ERROR_RING_INTEGRATION,
        HUB_ERROR_FORCE_SYNC,
        HUB_NULL_USER,
        HUB_MULTIPLE_USERS,
        VCS_NOT_IN_COMMITTERS_GROUP,
        INTEGRATION_NOT_AN_ASSIGNEE,
        BITBUCKET_NO_USER_INFO_PROVIDED,
        BITBUCKET_NO_USER_FOUND_IN_YOUTRACK,
        BITBUCKET_USER_NOT_UNIQUE,
        BITBUCKET_NO_USER_BY_EMAIL,
        BITBUCKET_NO_RAW_EMAIL,
        BITBUCKET_AUTHORS_DO_NOT_MATCH_DEPRECATED,
        GITLAB_NO_USER_INFO_PROVIDED,
        GITLAB_NO_USER_FOUND_IN_YOUTRACK,
        GITLAB_USER_NOT_UNIQUE,
        GITLAB_NO_EMAIL,

        GITHUB_NO_USER_INFO_PROVIDED,
        GITHUB_NO_USER_FOUND_IN_YOUTRACK,
        GITHUB_USER_NOT_UNIQUE,
        GITHUB_NO_EMAIL,

        JENKINS_NO_USER_FOUND,
        JENKINS_USER_NOT_UNIQUE
      };
    }


    public void initStaticVariables() {
    }

    // NoUserReason references no other enumeration, so an empty array is returned.
    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }
  };
  /**
   * Codes are distinct only within one processor type. Code 1, for example, is used by
   * TeamcityBuildConfMapping, UpsourceChangesProcessor, BitbucketChangesProcessor,
   * GitLabChangesProcessor, GithubRepo and JenkinsChangesProcessor. To tell stored reasons apart,
   * use the pair of code and processor type, or the constant name.
   */
  public final static EnumConst LEGACY_CHANGE = /*wrapped enum*/new EnumConst("LEGACY_CHANGE", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 0, "ChangeFormater.Legacy_issue_change", "TeamcityBuildConfMapping", _thisFacade);
    }
  };
  /**
   * The TeamcityBuildConfMapping codes run from 0 (the legacy entry above) through 6, with no
   * gaps.
   */
  public final static EnumConst TEAMCITY_NO_USER_INFO_PROVIDED = /*wrapped enum*/new EnumConst("TEAMCITY_NO_USER_INFO_PROVIDED", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 1, "ChangeFormater.No_user_information_provided_by_TeamCity", "TeamcityBuildConfMapping", _thisFacade);
    }
  };
  public final static EnumConst TEAMCITY_NO_USER = /*wrapped enum*/new EnumConst("TEAMCITY_NO_USER", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 2, "ChangeFormater.User_could_not_be_found_in_TeamCity", "TeamcityBuildConfMapping", _thisFacade);
    }
  };
  public final static EnumConst TEAMCITY_NO_EMAIL_FOR_THAT_USER = /*wrapped enum*/new EnumConst("TEAMCITY_NO_EMAIL_FOR_THAT_USER", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 3, "ChangeFormater.No_email_specified_for_the_user_committer_in_TeamCity", "TeamcityBuildConfMapping", _thisFacade);
    }
  };
  public final static EnumConst TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL = /*wrapped enum*/new EnumConst("TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 4, "ChangeFormater.Could_not_find_YouTrack_user_by_e-mail_registered_in_TeamCity_for_committer", "TeamcityBuildConfMapping", _thisFacade);
    }
  };
  public final static EnumConst TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL = /*wrapped enum*/new EnumConst("TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 5, "ChangeFormater.More_than_one_YouTrack_user_found_with_email_registered_in_TeamCity_for_committer", "TeamcityBuildConfMapping", _thisFacade);
    }
  };
  public final static EnumConst TEAMCITY_ERROR_RETRIEVING_USER = /*wrapped enum*/new EnumConst("TEAMCITY_ERROR_RETRIEVING_USER", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 6, "ChangeFormater.Error_occured_while_retrieving_user_information_from_TeamCity_Contact_your_system_administrator", "TeamcityBuildConfMapping", _thisFacade);
    }
  };
  /**
   * Within UpsourceChangesProcessor, this constant takes code 1 and the Hub constants below take
   * 101 to 104, so all five codes stay distinct under that shared processor type.
   */
  public final static EnumConst UPSOURCE_NO_USER = /*wrapped enum*/new EnumConst("UPSOURCE_NO_USER", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 1, "upsource.nouser", "UpsourceChangesProcessor", _thisFacade);
    }
  };
  /**
   * Codes 101 to 103 share one message key, while 104 uses its own key.
   */
  public final static EnumConst HUB_ERROR_RING_INTEGRATION = /*wrapped enum*/new EnumConst("HUB_ERROR_RING_INTEGRATION", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 101, "integration.nouser.hub", "UpsourceChangesProcessor", _thisFacade);
    }
  };
  public final static EnumConst HUB_ERROR_FORCE_SYNC = /*wrapped enum*/new EnumConst("HUB_ERROR_FORCE_SYNC", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 102, "integration.nouser.hub", "UpsourceChangesProcessor", _thisFacade);
    }
  };
  public final static EnumConst HUB_NULL_USER = /*wrapped enum*/new EnumConst("HUB_NULL_USER", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 103, "integration.nouser.hub", "UpsourceChangesProcessor", _thisFacade);
    }
  };
  public final static EnumConst HUB_MULTIPLE_USERS = /*wrapped enum*/new EnumConst("HUB_MULTIPLE_USERS", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 104, "integration.multiple_users.hub", "UpsourceChangesProcessor", _thisFacade);
    }
  };
  /**
   * The TeamCity code 5 and this code 5 do not clash, because the stored processor type differs
   * ("TeamcityBuildConfMapping" versus "ChangesProcessor").
   */
  public final static EnumConst VCS_NOT_IN_COMMITTERS_GROUP = /*wrapped enum*/new EnumConst("VCS_NOT_IN_COMMITTERS_GROUP", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 5, "vcs.nouser.not_in_commiters_group", "ChangesProcessor", _thisFacade);
    }
  };
  /**
   * Code 10 goes with the same "ChangesProcessor" type as the committers-group constant above.
   */
  public final static EnumConst INTEGRATION_NOT_AN_ASSIGNEE = /*wrapped enum*/new EnumConst("INTEGRATION_NOT_AN_ASSIGNEE", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 10, "integration.user_is_not_an_assignee", "ChangesProcessor", _thisFacade);
    }
  };
  // BITBUCKET

  public final static EnumConst BITBUCKET_NO_USER_INFO_PROVIDED = /*wrapped enum*/new EnumConst("BITBUCKET_NO_USER_INFO_PROVIDED", "NoUserReason", __CONTAINER__) {
    // The Bitbucket codes in use are 1, 2, 3, 4, 6 and 7; code 5 is not used under
    // "BitbucketChangesProcessor".
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 1, "bitbucket.nouser.no_info", "BitbucketChangesProcessor", _thisFacade);
    }
  };
  public final static EnumConst BITBUCKET_NO_USER_FOUND_IN_YOUTRACK = /*wrapped enum*/new EnumConst("BITBUCKET_NO_USER_FOUND_IN_YOUTRACK", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 2, "bitbucket.nouser.no_user_in_youtrack", "BitbucketChangesProcessor", _thisFacade);
    }
  };
  public final static EnumConst BITBUCKET_USER_NOT_UNIQUE = /*wrapped enum*/new EnumConst("BITBUCKET_USER_NOT_UNIQUE", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 3, "bitbucket.nouser.user_not_unique", "BitbucketChangesProcessor", _thisFacade);
    }
  };
  public final static EnumConst BITBUCKET_NO_USER_BY_EMAIL = /*wrapped enum*/new EnumConst("BITBUCKET_NO_USER_BY_EMAIL", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 4, "bitbucket.nouser.no_email", "BitbucketChangesProcessor", _thisFacade);
    }
  };
  public final static EnumConst BITBUCKET_NO_RAW_EMAIL = /*wrapped enum*/new EnumConst("BITBUCKET_NO_RAW_EMAIL", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 6, "bitbucket.nouser.no_raw_email", "BitbucketChangesProcessor", _thisFacade);
    }
  };
  // @deprecated
  public final static EnumConst BITBUCKET_AUTHORS_DO_NOT_MATCH_DEPRECATED = /*wrapped enum*/new EnumConst("BITBUCKET_AUTHORS_DO_NOT_MATCH_DEPRECATED", "NoUserReason", __CONTAINER__) {
    // Still listed in getAll() and still writes code 7, so the container keeps reporting this
    // constant.
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 7, "bitbucket.nouser.authors_do_not_match", "BitbucketChangesProcessor", _thisFacade);
    }
  };
  // GITLAB

  public final static EnumConst GITLAB_NO_USER_INFO_PROVIDED = /*wrapped enum*/new EnumConst("GITLAB_NO_USER_INFO_PROVIDED", "NoUserReason", __CONTAINER__) {
    // The GitLab codes 1 to 4 line up with the GitHub codes 1 to 4 below, reason for reason; only
    // the keys and the processor type differ.
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 1, "gitlab.nouser.no_info", "GitLabChangesProcessor", _thisFacade);
    }
  };
  public final static EnumConst GITLAB_NO_USER_FOUND_IN_YOUTRACK = /*wrapped enum*/new EnumConst("GITLAB_NO_USER_FOUND_IN_YOUTRACK", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 2, "gitlab.nouser.no_user_in_youtrack", "GitLabChangesProcessor", _thisFacade);
    }
  };
  public final static EnumConst GITLAB_USER_NOT_UNIQUE = /*wrapped enum*/new EnumConst("GITLAB_USER_NOT_UNIQUE", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 3, "gitlab.nouser.user_not_unique", "GitLabChangesProcessor", _thisFacade);
    }
  };
  public final static EnumConst GITLAB_NO_EMAIL = /*wrapped enum*/new EnumConst("GITLAB_NO_EMAIL", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 4, "gitlab.nouser.no_email", "GitLabChangesProcessor", _thisFacade);
    }
  };
  // GITHUB
  public final static EnumConst GITHUB_NO_USER_INFO_PROVIDED = /*wrapped enum*/new EnumConst("GITHUB_NO_USER_INFO_PROVIDED", "NoUserReason", __CONTAINER__) {
    // Unlike the other sources, the processor type stored here is "GithubRepo".
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 1, "github.nouser.no_info", "GithubRepo", _thisFacade);
    }
  };
  public final static EnumConst GITHUB_NO_USER_FOUND_IN_YOUTRACK = /*wrapped enum*/new EnumConst("GITHUB_NO_USER_FOUND_IN_YOUTRACK", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 2, "github.nouser.no_user_in_youtrack", "GithubRepo", _thisFacade);
    }
  };
  public final static EnumConst GITHUB_USER_NOT_UNIQUE = /*wrapped enum*/new EnumConst("GITHUB_USER_NOT_UNIQUE", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 3, "github.nouser.user_not_unique", "GithubRepo", _thisFacade);
    }
  };
  public final static EnumConst GITHUB_NO_EMAIL = /*wrapped enum*/new EnumConst("GITHUB_NO_EMAIL", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 4, "github.nouser.no_email", "GithubRepo", _thisFacade);
    }
  };
  // Jenkins
  public final static EnumConst JENKINS_NO_USER_FOUND = /*wrapped enum*/new EnumConst("JENKINS_NO_USER_FOUND", "NoUserReason", __CONTAINER__) {
    // The Jenkins codes are 1 and 2 under "JenkinsChangesProcessor".
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 1, "jenkins.no_user_found", "JenkinsChangesProcessor", _thisFacade);
    }
  };
  public final static EnumConst JENKINS_USER_NOT_UNIQUE = /*wrapped enum*/new EnumConst("JENKINS_USER_NOT_UNIQUE", "NoUserReason", __CONTAINER__) {
    public final void update(Entity _thisFacade) {
      updateConstructor((byte) 2, "jenkins.user_not_unique", "JenkinsChangesProcessor", _thisFacade);
    }
  };

  /**
   * Called from every constant's update(). The values are written only while the entity is new, so
   * changing a code, key or processor type here does not alter entities that already exist. The
   * byte code is boxed to Byte to match the declared property type.
   */
  private static void updateConstructor(byte __code, String __messageKey, String __processorType, Entity _thisFacade) {
    if (EntityOperations.isNew(_thisFacade)) {
      PrimitiveAssociationSemantics.set(_thisFacade, "code", (Byte) __code, Byte.class);
      PrimitiveAssociationSemantics.set(_thisFacade, "messageKey", __messageKey, String.class);
      PrimitiveAssociationSemantics.set(_thisFacade, "processorType", __processorType, String.class);
    }
  }
}
