/*
 * Declares a Dagger/Hilt component tree for the app, rooted at SingletonC. Each nested
 * *BuilderModule names one subcomponent and binds its Builder to the matching Hilt builder
 * interface. Installing that module in a parent component makes the subcomponent its child. The
 * tree is SingletonC to ActivityRetainedC and ServiceC; ActivityRetainedC to ActivityC and
 * ViewModelC; ActivityC to FragmentC and ViewC; FragmentC to ViewWithFragmentC. A child sees all
 * bindings of its ancestors. The injector and entry-point interfaces each component implements
 * decide which app classes can get their dependencies from it.
 */
package ru.ixdaza.mdm;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

import ru.ixdaza.mdm.data.service.DeviceInfoService_GeneratedInjector;
import ru.ixdaza.mdm.di.DeviceInfoManagerModule;
import ru.ixdaza.mdm.di.DeviceInfoModule;
import ru.ixdaza.mdm.di.EnrollmentViewModelModule;
import ru.ixdaza.mdm.di.KioskModule;
import ru.ixdaza.mdm.di.MessageViewModelModule;
import ru.ixdaza.mdm.di.NetworkModule;
import ru.ixdaza.mdm.di.PermissionModule;
import ru.ixdaza.mdm.di.RemoteControlModule;
import ru.ixdaza.mdm.di.SharedPreferenceModule;
import ru.ixdaza.mdm.receiver.AgentInitializer_GeneratedInjector;
import ru.ixdaza.mdm.receiver.AppInstallBroadcastReceiver;
import ru.ixdaza.mdm.receiver.RingtoneStopReceiver;
import ru.ixdaza.mdm.screens.BlockActivity_GeneratedInjector;
import ru.ixdaza.mdm.screens.enrollment.EnrollmentViewModel_HiltModules;
import ru.ixdaza.mdm.screens.kiosk.KioskActivity_GeneratedInjector;
import ru.ixdaza.mdm.screens.kiosk.KioskViewModel_HiltModules;
import ru.ixdaza.mdm.screens.message.MessageViewModel_HiltModules;
import ru.ixdaza.mdm.screens.ringtone.RingtoneActivity_GeneratedInjector;
import ru.ixdaza.mdm.utils.MdmAgentService_GeneratedInjector;
import ru.ixdaza.mdm.utils.MessageReceiver;

public final class AppClass_HiltComponents {
  /**
   * The private constructor blocks instantiation, since the outer class only groups the nested
   * component and module types.
   */
  private AppClass_HiltComponents() {
  }

  /**
   * SingletonC installs this module, so ServiceC becomes a direct child of the singleton
   * component.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * SingletonC installs this module, so ActivityRetainedC is a child of the root and shares its
   * singleton-scoped bindings.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * ActivityRetainedC installs this module, so each ActivityC is created under a retained
   * component and can use what that component binds.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * ActivityRetainedC installs this module, so ViewModelC is a sibling of ActivityC rather than
   * its child, and view models cannot see activity-level bindings.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * ActivityC installs this module, so ViewC sees activity bindings but no fragment bindings.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * ActivityC installs this module, making FragmentC a child of the activity component.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * FragmentC installs this module, so a view built through ViewWithFragmentC can reach both
   * fragment and activity bindings.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * The BindsModule classes for the enrollment, kiosk and message view models are installed here,
   * together with KioskModule and MessageViewModelModule. Their bindings exist only while a view
   * model is being built. The matching KeyModule classes sit one level up in ActivityRetainedC.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          EnrollmentViewModel_HiltModules.BindsModule.class,
          KioskModule.class,
          KioskViewModel_HiltModules.BindsModule.class,
          MessageViewModelModule.class,
          MessageViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    // Dagger generates the implementation of this builder. ViewModelCBuilderModule exposes it as
    // ViewModelComponentBuilder.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * The three view-model KeyModule classes and the saved-state module live in this retained
   * component. It is the parent of both ActivityC and ViewModelC because it installs both of their
   * builder modules.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          EnrollmentViewModel_HiltModules.KeyModule.class,
          KioskViewModel_HiltModules.KeyModule.class,
          MessageViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Implementing the four *_GeneratedInjector interfaces gives this component injection methods
   * for MainActivity, BlockActivity, KioskActivity and RingtoneActivity. Those activities
   * therefore get their members from an ActivityC instance. Adding a new injected activity means
   * adding its injector interface here.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent, MainActivity_GeneratedInjector, BlockActivity_GeneratedInjector, KioskActivity_GeneratedInjector, RingtoneActivity_GeneratedInjector {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * FragmentC implements no app-specific injector, so in this tree it only serves as a parent for
   * ViewWithFragmentC and for the default view-model factories.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * ViewC declares no modules of its own, so every binding it offers comes from ActivityC and its
   * ancestors.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * ViewWithFragmentC has no modules either; its bindings come from FragmentC upward.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * ServiceC declares no modules and relies on bindings from SingletonC. Its three injector
   * interfaces let DeviceInfoService, AgentInitializer and MdmAgentService be injected through it.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent, DeviceInfoService_GeneratedInjector, AgentInitializer_GeneratedInjector, MdmAgentService_GeneratedInjector {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @Component(
      modules = {
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          ApplicationContextModule.class,
          DeviceInfoManagerModule.class,
          DeviceInfoModule.class,
          EnrollmentViewModelModule.class,
          NetworkModule.class,
          PermissionModule.class,
          RemoteControlModule.class,
          SharedPreferenceModule.class,
          HiltWrapper_WorkerFactoryModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements AppClass_GeneratedInjector, ServiceComponentManager.ServiceComponentBuilderEntryPoint, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent, AppInstallBroadcastReceiver.AppInstallEntryPoint,
      RingtoneStopReceiver.RingtoneStopReceiverEntryPoint, MessageReceiver.MessageReceiverEntryPoint {
  }
}
